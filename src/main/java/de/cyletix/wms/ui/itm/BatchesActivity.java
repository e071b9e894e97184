/*
 * Lists the stock of each batch of one item and lets the user act on a batch. The rows come either
 * from a list passed in the intent or from a B1IO query. That query is narrowed by location first,
 * then by warehouse, and otherwise covers the whole item. Rows are sorted by expiry date before
 * they are shown. When started for a result, a tap returns one batch; in multi-select mode the
 * action menu returns all checked batches. Started standalone, a tap opens the locations, batch
 * details or goods issue screen. A GS1 scan only fills the filter box with the scanned batch
 * number.
 */
package de.cyletix.wms.ui.itm;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.ige.SimpleIgeActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BatchesActivity extends ListActivity<ListActivity.State<BatchStock>, BatchStock, BatchesActivity.LineViews> {

    public static final String ITEM = "item";
    public static final String WAREHOUSE = "warehouse";
    public static final String LOCATION = "location";
    public static final String RESULT_BATCH = "batch";
    /**
     * The input key BATCH_STOCK and the output key RESULT_BATCHES share the same string. One is
     * read from the incoming intent and the other is written to the result, so they do not
     * collide.
     */
    public static final String BATCH_STOCK = "batches";
    public static final String RESULT_BATCHES = "batches";

    public static final String MULTI_SELECT = "multi select";


    /**
     * onCreate dereferences the item, so a model must be present under ITEM. The item is also
     * forwarded to every screen opened from here.
     */
    protected Item item;
    /**
     * When non-null, this list is shown as given and no fetch runs.
     */
    private List<BatchStock> stockInfo;
    private Warehouse warehouse;
    private Location location;


    public static class LineViews extends ViewsDeclarator {

        TextView batchNumberTextView;
        public TextView onHandQtyTextView;
        public TextView committedQtyTextView;
        public TextView availableQtyTextView;
        TextView productionDateTextView;
        TextView expiryDateTextView;
        TextView attr1TextView;
        TextView attr2TextView;
        TextView detailsTextView;

        protected LineViews() {}
    }

    private static class ListHeaderViews extends ViewsDeclarator {

        TextView itemCodeTextView;
        TextView itemNameTextView;

        TextView warehouseTextView;

        TextView onHandQtyTextView;
        TextView committedQtyTextView;
        TextView availableQtyTextView;
    }


    @Override
    protected void onCreate(IntentDecoder intent) {
        super.onCreate(intent);

        item = intent.getModel(ITEM);
        warehouse = intent.getModel(WAREHOUSE);
        location = intent.getModel(LOCATION);
        stockInfo = intent.getModelList(BATCH_STOCK);

        // This local named views shadows the activity's views field, which is why that field is
        // reached through this.views.
        ListHeaderViews views = new ListHeaderViews().init(this.views.listHeaderFrame);
        views.itemCodeTextView.setText(getString(R.string.itm_batches_text_item_code, item.code));
        views.itemNameTextView.setText(item.displayName());

        if (warehouse == null) {
            views.warehouseTextView.setVisibility(View.GONE);
        } else {
            views.warehouseTextView.setVisibility(View.VISIBLE);
            String whsCode = warehouse.displayString();
            views.warehouseTextView.setText(getString(R.string.warehouse_x, whsCode));
        }


        // The modal multiple choice mode is the path that leads to onCreateActionMode and
        // onActionItemClicked. Without MULTI_SELECT, only onItemClick returns or opens something.
        if (intent.getBoolean(MULTI_SELECT, false)) {
            this.views.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        }
    }


    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actions_select, menu);
        return true;
    }


    @Override
    public boolean onActionItemClicked(final ActionMode mode,
        final MenuItem item) {

        // Whichever action is clicked, every checked BatchStock is reduced to its Batch. The list
        // is returned under RESULT_BATCHES and the screen closes.
        final List<Batch> result = Fn.map(getCheckedItems(),
            stock -> stock.batch);

        IntentEncoder intent = new IntentEncoder().put(RESULT_BATCHES, result);
        setResult(Activity.RESULT_OK, intent.finish());
        finish();

        return true;
    }


    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_itm_batches;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume. clearItems comes before addItems so that a second resume does
        // not append the passed list twice.
        if (stockInfo != null) {
            clearItems();
            addItems(stockInfo);
        } else {
            fetchBatches();
        }
    }


    /**
     * Fetch batches for the item using the <tt>location</tt> as the main filter criteria.
     */
    protected void fetchBatches() {
        // Progress starts here and ends either in handleBatches or in the error lambdas, which
        // pass the exception to endFetchProgressDisplay.
        startFetchProgressDisplay();
        // The location takes precedence over the warehouse. If an intent carries both, only the
        // location narrows the query.
        if (location != null) {
            B1IO.in().getBatchStock(item.code, location,
                this::handleBatches,
                e -> endFetchProgressDisplay(e));

        } else if (warehouse != null) {
            B1IO.in().getBatchStock(item.code, warehouse,
                this::handleBatches,
                e -> endFetchProgressDisplay(e));

        } else {
            B1IO.in().getBatchStock(item.code,
                this::handleBatches,
                e -> endFetchProgressDisplay(e));
        }
    }


    @Override
    protected int listItemLayout() {
        return R.layout.list_item_itm_batch;
    }


    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }


    @Override
    protected void prepareView(ListItemView<LineViews, BatchStock> v) {
        LineViews views = v.views;
        BatchStock batchStock = v.item;
        Batch batch = batchStock.batch;

        views.batchNumberTextView.setText(batch.getBatchNumber());

        // When stock cannot be queried, the three quantity columns are hidden instead of showing
        // values.
        if (!B1IO.canQueryStock()) {
            views.onHandQtyTextView.setVisibility(View.GONE);
            views.committedQtyTextView.setVisibility(View.GONE);
            views.availableQtyTextView.setVisibility(View.GONE);
        } else {
            views.onHandQtyTextView.setText(NF.format(
                batchStock.onHand));
            views.committedQtyTextView.setText(NF.format(
                batchStock.committed));
            views.availableQtyTextView.setText(NF.format(
                batchStock.available));
        }

        // Each optional line below sets its visibility in both branches, so the row's state does
        // not depend on what the view showed before. Empty dates, attributes and details are
        // hidden.
        if (batch.productionDate == null) {
            views.productionDateTextView.setVisibility(View.GONE);
        } else {
            views.productionDateTextView.setVisibility(View.VISIBLE);
            String pdStr = DF.format(batch.productionDate);
            views.productionDateTextView.setText(getString(R.string.itm_batches_text_production_date, pdStr));
        }

        if (batch.expiryDate == null) {
            views.expiryDateTextView.setVisibility(View.GONE);
        } else {
            views.expiryDateTextView.setVisibility(View.VISIBLE);
            String edStr = DF.format(batch.expiryDate);
            views.expiryDateTextView.setText(getString(R.string.itm_batches_text_expiry_date, edStr));
        }

        if (Str.empty(batch.attr1)) {
            views.attr1TextView.setVisibility(View.GONE);
        } else {
            views.attr1TextView.setVisibility(View.VISIBLE);
            views.attr1TextView.setText(getString(R.string.itm_batches_text_attr1, batch.attr1));
        }

        if (Str.empty(batch.attr2)) {
            views.attr2TextView.setVisibility(View.GONE);
        } else {
            views.attr2TextView.setVisibility(View.VISIBLE);
            views.attr2TextView.setText(getString(R.string.itm_batches_text_attr2, batch.attr2));
        }

        if (Str.empty(batch.details)) {
            views.detailsTextView.setVisibility(View.GONE);
        } else {
            views.detailsTextView.setVisibility(View.VISIBLE);
            views.detailsTextView.setText(getString(R.string.itm_batches_text_details, batch.details));
        }
    }


    private void handleBatches(List<BatchStock> batches) {
        // Progress ends before the list is replaced, and clearItems drops rows from any earlier
        // fetch.
        endFetchProgressDisplay();
        clearItems();
        // The sort is in place, by ascending expiry date, with a missing date treated as the
        // epoch. So undated batches come first, then the soonest expiry. For example, expiries
        // null, March and January sort as null, January, March.
        Collections.sort(batches, (o1, o2) -> {
            Date date1 = o1.batch.expiryDate != null
                ? o1.batch.expiryDate
                : new Date(0);
            Date date2 = o2.batch.expiryDate != null
                ? o2.batch.expiryDate
                : new Date(0);
            return date1.compareTo(date2);
        });
        addItems(batches);
    }


    @Override
    protected void onItemClick(int position, View view, int id,
        BatchStock batchStock) {
        Batch batch = batchStock.batch;
        // Being started for a result means the screen only picks a batch. It returns a single
        // batch under RESULT_BATCH and closes, whatever the choice mode is.
        if (getCallingActivity() != null) {
            // start result
            IntentEncoder result = new IntentEncoder().put(RESULT_BATCH, batch);
            setResult(RESULT_OK, result.finish());
            finish();
        } else {
            // go to locations, batch details or inventory goods issue page
            if (batchStock.warehouse != null && batchStock.warehouse.hasLocations) {
                // The batch's own warehouse decides the route here, not the warehouse filter. A
                // warehouse with locations leads to the locations screen, carrying the item, that
                // warehouse and the batch. The batch is stored under the
                // BatchDetailsActivity.BATCH key.
                startActivity(new IntentEncoder(this, LocationsActivity.class)
                    .put(ITEM, item)
                    .put(WAREHOUSE, batchStock.warehouse)
                    .put(BatchDetailsActivity.BATCH, batch)
                    .finish());
            } else {
                // Without locations, the batchDetailsEnabled option chooses between the read-only
                // details screen and direct goods issue.
                if (Options.opts.batchDetailsEnabled) {
                    startActivity(new IntentEncoder(this, BatchDetailsActivity.class)
                        .put(BatchDetailsActivity.BATCH, batch)
                        .finish());
                } else {
                    // batchStock.warehouse may be null on this branch and is passed on as it is.
                    startActivity(new IntentEncoder(this,
                        SimpleIgeActivity.class)
                        .put(ITEM, item)
                        .put(WAREHOUSE, batchStock.warehouse)
                        .put(BatchDetailsActivity.BATCH, batch)
                        .finish());
                }
            }
        }
    }


    @Override
    public void handleGS1(final GS1 gs1) {
        // The batch is not selected directly. Its number goes into the filter box, so the list
        // narrows to matching rows, and a scan without a batch number changes nothing.
        String batchNumber = gs1.getBatchNumber();
        if (Str.nonempty(batchNumber)) {
            views.filterEditText.setText(batchNumber);
        }
    }


    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }
}

/* vim: set expandtab: */
