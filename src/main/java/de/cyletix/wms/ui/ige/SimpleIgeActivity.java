/*
 * Books an IGE with exactly one line for an item and warehouse, with an optional batch, serial or
 * location, all passed in the intent. onCreate reads these models and closes if a batch-managed
 * item has no batch or a serial-managed item has no serial. Otherwise it fills the labels and sets
 * up the unit choices. On commit the quantity must be positive. When stock may not go negative,
 * the quantity is first checked against batch or item stock on the server. The line is then built
 * and sent with a new document dated now that carries the entered comments, and the activity
 * finishes from the success alert.
 */
package de.cyletix.wms.ui.ige;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Makes one-line IGEs when no line table is necessary.
 */
public class SimpleIgeActivity extends BaseActivity<BaseActivity.State> {

    /**
     * Intent keys under which callers pass the models that onCreate reads.
     */
    public static final String ITEM               = "item";
    public static final String WAREHOUSE          = "warehouse";
    public static final String BATCH              = "batch";
    public static final String SERIAL             = "serial";
    public static final String LOCATION           = "location";

    /**
     * Models taken from the intent once in onCreate. Later steps, the stock check and sendIgeLine,
     * read these fields.
     */
    private Views     views;
    private Item      item;
    private Warehouse warehouse;
    private Batch     batch;
    private Serial    serial;
    private Location  location;

    @Override
    protected EditText firstActiveEditText() {
        return views.quantityEditText;
    }

    @Override
    protected void onCreate(IntentDecoder id) {
        super.onCreate(id);
        setContentView(R.layout.activity_ige_simple);
        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.ige_title_cheese);
        }
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());
        item = id.getModel(ITEM);
        warehouse = id.getModel(WAREHOUSE);
        batch = id.getModel(BATCH);
        serial = id.getModel(SERIAL);
        location = id.getModel(LOCATION);
        // A given location replaces the passed warehouse with its own, so the stock check and the
        // line both use the location's warehouse.
        if (location != null) {
            warehouse = location.warehouse;
        }

        // Batches are checked before serials, so an item flagged for both only needs a batch. A
        // missing model is logged through Util.error, and the activity finishes before any view is
        // filled.
        if (item.hasBatches && batch == null) {
            Util.error("Called SimpleIGEActivity without batch, when item needs one.");
            finish();
            return;
        } else if (item.hasSerials && serial == null) {
            Util.error("Called SimpleIGEActivity without serial, when item needs one.");
            finish();
            return;
        }

        views.itemCodeTextView.setText(item.code);
        views.itemNameTextView.setText(item.displayName());
        views.unitSpinner.setStringifier(UnitBaseData::displayString);

        if (item.hasBatches) {
            views.batchOrSerialTextView.setText(getString(R.string.ige_simple_text_batch_number, batch.getBatchNumber()));
        }
        else if (item.hasSerials) {
            // With a serial the quantity is fixed at 1: the field is made non-focusable and the
            // unit spinner is disabled.
            views.batchOrSerialTextView.setText(getString(R.string.ige_simple_text_serial_number, serial.serialNumber));
            views.quantityEditText.setText("1");
            views.quantityEditText.setFocusable(false);
            views.unitSpinner.setEnabled(false);
        }
        else {
            views.batchOrSerialTextView.setVisibility(View.GONE);
        }

        if (location != null) {
            String locCode = location.code;
            views.locationTextView.setText(getString(R.string.ige_simple_text_location, locCode));
        }
        else {
            String whsCode = warehouse.displayString();
            views.locationTextView.setText(getString(R.string.warehouse_x, whsCode));
        }

        // A unitGroupId of -1 gets a single dummy unit named after unitNameStock, with no server
        // call. Otherwise all units are loaded asynchronously with the stock unit preselected, and
        // a failure goes to reportException.
        if (item.unitGroupId == -1) {
            views.unitSpinner.setDummy(Unit.dummy(item.unitNameStock));
        } else {
            B1IO
                    .in()
                    .getUnits(
                            item,
                            UnitFilter.All,
                            units -> views.unitSpinner.setItems(units, item.unitStock),
                            this::reportException
                    );
        }
    }

    public void onClickCommitButton(View v) {
        double quantity = NF.parseDouble(views.quantityEditText);

        // Zero and negative amounts are rejected before any server call.
        if (quantity <= 0) {
            Alert.show(this, R.string.error_inputs);
            return;
        }
        // The server stock check runs only for inventory items, when negative stock is disallowed
        // and B1IO can query stock. In every other case the line is committed at once.
        if (checkOverQuantity()) {
            if (batch != null) {
                startCommitProgressDisplay();
                String batchNum = batch.getBatchNumber();
                B1IO
                        .in()
                        .getBatchStock(
                                item.code,
                                batchNum,
                                warehouse,
                                batchStock -> {

                                    // Progress ends before the comparison, so the button is usable
                                    // again whether or not the check fails; commit restarts the
                                    // progress display in sendIgeLine.
                                    endCommitProgressDisplay(null);
                                    // Only strictly smaller stock is refused. For example, onHand
                                    // 5 with quantity 6 shows the alert and books nothing, while
                                    // quantity 5 is committed.
                                    if (batchStock.onHand < quantity) {
                                        Alert.show(this, R.string.error_input_over_qty_batch);
                                    } else {
                                        commit(quantity);
                                    }
                                },
                                this::endCommitProgressDisplay
                        );
            }
            else {
                startCommitProgressDisplay();
                B1IO
                        .in()
                        .getItemStock(
                                item,
                                warehouse,
                                itemStock -> {
                                    endCommitProgressDisplay(null);
                                    if (itemStock.onHand < quantity) {
                                        // The item-stock path reuses the batch over-quantity
                                        // message.
                                        Alert.show(this, R.string.error_input_over_qty_batch);
                                    } else {
                                        commit(quantity);
                                    }
                                },
                                this::endCommitProgressDisplay
                        );
            }
        } else {
            commit(quantity);
        }
    }

    private void commit(double quantity) {
        hideKeyboard();
        sendIgeLine(item, quantity, warehouse, batch, serial, location);
    }

    private boolean checkOverQuantity() {
        return item.isInventoryItem && !Options.opts.negativeStockAllowed && B1IO.canQueryStock();
    }

    /**
     * Where the quantity goes depends on what the line carries. With a batch, it is set on the
     * location inside the batch, or on the batch itself if there is no location. With a serial, no
     * quantity is set and only the serial is added. With only a location, it is set on that
     * location; otherwise it is set on the line. The checks run in that order, so a batch takes
     * precedence over a serial and a location.
     */
    private void sendIgeLine(Item item, double quantity, Warehouse warehouse, Batch batch, Serial serial, Location l) {
        IgeLine line = new IgeLine();
        line.item = item;
        line.warehouse = warehouse;
        // The unit is read from the spinner at send time, and the batch and location copy it.
        line.setUnit(views.unitSpinner.getSelectedItem());
        if (batch != null) {
            // The passed batch and location objects are changed in place before being attached to
            // the line.
            batch.unit = line.unit;
            if (l != null) {
                l.assignedQuantity = quantity;
                l.item = line.item;
                l.unit = line.unit;
                batch.locations.add(l);
            }
            else {
                batch.setAssignedQuantity(quantity);
            }
            line.batches.add(batch);
        }
        else if (serial != null) {
            line.serials.add(serial);
        }
        else if (l != null) {
            l.assignedQuantity = quantity;
            l.item = line.item;
            l.unit = line.unit;
            line.locations.add(l);
        }
        else {
            line.setQuantity(quantity);
        }

        List<IgeLine> lines = new ArrayList<>(1);
        lines.add(line);
        // On success the alert is shown with finish as its callback. On failure the progress ends
        // and the exception is reported.
        IgeDoc doc = new IgeDoc();
        doc.date = new Date();
        doc.comments = views.commentsEditText.getText().toString();
        startCommitProgressDisplay();
        B1IO
                .out()
                .createDocument(
                        doc,
                        lines,
                        () -> {
                            endCommitProgressDisplay(null);
                            Alert.show(this, R.string.alert_transfer_done, this::finish);
                        },
                        this::endCommitProgressDisplay
                );
    }

    /**
     * Marks a transaction as running and disables the commit button, so no second commit can be
     * started while a request is open.
     */
    private void startCommitProgressDisplay() {
        setTransactionInProgress(true);
        views.commitButton.setEnabled(false);
        views.commitProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Serves as the error callback of every B1IO request here and hands the exception to
     * reportException; the success paths call it with null.
     */
    private void endCommitProgressDisplay(Exception e) {
        setTransactionInProgress(false);
        views.commitButton.setEnabled(true);
        views.commitProgressBar.setVisibility(View.GONE);
        reportException(e);
    }

    /**
     * View holder created with init(this) in onCreate; its getEditTexts result is registered
     * through setAllEditTexts.
     */
    private static class Views extends ViewsDeclarator {
        TextView    itemCodeTextView;
        TextView    itemNameTextView;
        TextView    batchOrSerialTextView;
        TextView    locationTextView;
        EditText    commentsEditText;
        EditText    quantityEditText;
        Spinner<Unit> unitSpinner;
        Button      commitButton;
        ProgressBar commitProgressBar;
    }

}
