/*
 * Lists the recipe item's stock batches that belong to the chosen sales item's cheese group, with
 * quantities shown in piles, and opens the booking screen for a tapped batch. It keeps a running
 * packed quantity. Each successful booking returns its quantity, which is added here and passed to
 * the next booking screen along with the planned quantity. A long press closes a batch by booking
 * an IgeDoc for its whole on-hand stock and then dropping the batch from the list.
 */
package de.cyletix.wms.ui.cheese.pack;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Collections;
import java.util.Set;

public class PackagingBatchesActivity extends BatchesActivity {

    /**
     * These intent keys use the same strings as PackagingBookingActivity's keys of the same name.
     */
    public static final String SALES_ITEM = "sales item";
    public static final String DAY = "day";
    public static final String PLAN_QTY = "plan qty";
    public static final String PACK_QTY = "pack qty";

    private final int REQUEST_PACKAGING = genInt();

    private Day day;
    private Item salesItem;
    private double plannedQuantity;
    /**
     * Running total of packed sales units, started from the intent and raised in onActivityResult.
     */
    private double packagedQuantity;

    protected void onCreate(IntentDecoder i) {
        super.onCreate(i);

        day = i.getModel(DAY);
        salesItem = i.getModel(SALES_ITEM);
        plannedQuantity = i.getDouble(PLAN_QTY, 0.0);
        packagedQuantity = i.getDouble(PACK_QTY, 0.0);
    }

    protected void fetchBatches() {
        startTopButtonProgressDisplay();

        PackagingBatchesActivity activity = this;
        B1IO.in().getBatchStock(
                item.code,
                list -> {
                    endTopButtonProgressDisplay(null);

                    // Keeps only batches whose cheese item group equals the sales item's group id,
                    // so stock of the same item in other groups is hidden.
                    addItems(Fn.filter(list, i -> salesItem.groupId == i.batch.cheeseItemGroup));
                },
                e -> activity.endTopButtonProgressDisplay(e));
    }

    @Override
    protected void prepareView(ListItemView<LineViews, BatchStock> view) {
        super.prepareView(view);

        LineViews vs = view.views;
        BatchStock bs = view.item;
        // Quantities are shown in piles by dividing by the group's pile size. For example, 120 on
        // hand with a pile of 40 shows 3.
        double pile = Cheese.pileQuantityForItemGroup(salesItem.groupId);

        vs.onHandQtyTextView.setText(NF.format(bs.onHand / pile, "Stoß"));
        vs.committedQtyTextView.setText(NF.format(bs.committed / pile, "Stoß"));
        vs.availableQtyTextView.setText(NF.format(bs.available / pile, "Stoß"));
    }

    /**
     * Hands the recipe item, the tapped batch and the current totals to the booking screen; its
     * result comes back under REQUEST_PACKAGING.
     */
    protected void onItemClick(int position, View listItem, int index, BatchStock bs) {
        startActivityForResult(
                new IntentEncoder(this, PackagingBookingActivity.class)
                        .put(PackagingBookingActivity.DAY, day)
                        .put(PackagingBookingActivity.RECIPE_ITEM, item)
                        .put(PackagingBookingActivity.RECIPE_BATCH_STOCK, bs)
                        .put(PackagingBookingActivity.SALES_ITEM, salesItem)
                        .put(PackagingBookingActivity.PLAN_QTY, plannedQuantity)
                        .put(PackagingBookingActivity.PACK_QTY, packagedQuantity)
                        .finish(),
                REQUEST_PACKAGING);
    }

    @Override
    protected void onItemLongClick(int position, View listItem, int index, BatchStock bs) {
        Alert.prompt(this, R.string.cheese_pack_batches_prompt_issue_rest, () -> {

            IgeDoc doc = new IgeDoc();
            Set<IgeLine> lines;
            {
                doc.comments = "Charge abgeschlossen";

                IgeLine line = new IgeLine();
                line.item = item;
                line.warehouse = item.defaultWarehouse;
                line.setUnit(item.unitStock);

                Batch b = new Batch();
                line.batches.add(b);
                {
                    b.item = item;
                    b.warehouse = item.defaultWarehouse;
                    b.unit = item.unitStock;
                    b.batchNumber = bs.batch.batchNumber;
                    // Takes the batch's whole on-hand quantity rather than an amount entered by
                    // the user.
                    b.setAssignedQuantity(bs.onHand);
                }

                lines = Collections.singleton(line);
            }

            // On success the batch row is removed from the list; on error only the dialog closes
            // and the row stays.
            showProgressDialog();
            B1IO.out().createDocument(
                    doc,
                    lines,
                    () -> {
                        dismissProgressDialog();
                        removeItem(bs);
                    }, this::dismissProgressDialog);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder i) {
        super.onActivityResult(requestCode, resultCode, i);

        if (requestCode == REQUEST_PACKAGING && resultCode == RESULT_OK) {
            // A cancelled return leaves the total unchanged, and a missing value adds 0.
            this.packagedQuantity += i.getDouble(PackagingBookingActivity.PACK_QTY, 0.0);
        }
    }
}
