/*
 * Drives a screen for editing one batch of a line's item. Line, business partner and batch arrive
 * through the intent, and the form is filled from them. When done is pressed, the input is checked
 * and written back into the batch, which is returned to the caller. The quantity is either typed
 * or summed from locations chosen in a separate activity. When existing batches are used, the
 * backend's batch stock is checked first. The batch and the chosen unit live in the state object,
 * so the asynchronous callbacks below share them.
 */
package de.cyletix.wms.ui.generic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Date;
import java.util.List;

/**
 * Subclasses decide whether existing batches are used and which activity picks locations; the type
 * parameter lets them extend State.
 */
public abstract class EditBatchActivity<S extends EditBatchActivity.State> extends BaseActivity<S> implements ListItemEditor<Batch> {

    public static final String LINE = "line";
    /**
     * Request code from genInt, compared in onActivityResult to recognise the result of the
     * location picker.
     */
    private final int REQUEST_LOCATIONS = genInt();

    protected Views views;

    public static final String BUSINESS_PARTNER = "business partner";

    /**
     * Both fields are read from the intent again on every onCreate rather than kept in state.
     */
    private Line<?> line;
    private BusinessPartner businessPartner;

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        setContentView(R.layout.activity_generic_edit_batch);

        line = intentDecoder.getModel(LINE);
        businessPartner = intentDecoder.getModel(BUSINESS_PARTNER);

        views = new Views().init(this);
        views.titleTextView.setText(R.string.edit_batch_text_title);
        views.quantityEditText.setOnClickListener(this::onClickQuantityEditText);
        views.unitSpinner.setStringifier(UnitBaseData::displayString);

        // Dates and attributes are only read from the form for new batches, so the layout holding
        // them is hidden when existing batches are used.
        if (useExistingBatches())
            views.datesLayout.setVisibility(View.GONE);
        else
            views.datesLayout.setVisibility(View.VISIBLE);

        setAllEditTexts(views.getEditTexts());
    }

    @Override
    protected void onFirstCreate(IntentDecoder intentDecoder) {
        super.onFirstCreate(intentDecoder);

        // Only set on first creation; later recreations keep the batch already held in state.
        state.batch = getEditedListItem(intentDecoder);

        // With locations the stock unit is the default, but a unit already stored on the batch
        // wins. Without locations and without a batch unit, selectedUnit stays null.
        if (useLocations())
            state.selectedUnit = state.batch.item.unitStock;
        if (state.batch.unit != null)
            state.selectedUnit = state.batch.unit;
    }


    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        Item item = state.batch.item;

        views.itemTextView.setText(
                getString(
                        R.string.edit_batch_text_item,
                        item.code, item.displayName()
                )
        );
        views.batchNumberEditText.setText(state.batch.batchNumber);
        // With locations the quantity is derived, so the field is not focusable and a tap opens
        // the location picker instead.
        if (useLocations())
            views.quantityEditText.setFocusable(false);
        // A quantity of zero or below leaves the field empty, so a fresh batch shows no value.
        if (getBatchQuantity(state.batch) > 0)
            views.quantityEditText.setText(NF.format(getBatchQuantity(state.batch)));

        // No selected unit means the spinner only shows a dummy built from the item's stock unit
        // name, and no selection listener or unit list is set up.
        if (state.selectedUnit == null)
            views.unitSpinner.setDummy(Unit.dummy(state.batch.item.unitNameStock));
        else {
            // Changing the unit while locations are used recomputes the shown total in the new
            // unit.
            views.unitSpinner.setOnItemSelectedListener(unit -> {
                state.selectedUnit = unit;
                if (useLocations())
                    updateQuantityBasedOnLocations();
            });

            // load the units of the line's item, filtered by the line
            B1IO.in().getUnits(line.item, line.unitFilter(),
                    units -> views.unitSpinner.setItems(units, state.selectedUnit),
                    this::reportException
            );
        }

        if (!useExistingBatches()) {
            if (state.batch.productionDate != null)
                views.productionDateEditText.setText(DF.format(state.batch.productionDate));
            if (state.batch.expiryDate != null)
                views.expiryDateEditText.setText(DF.format(state.batch.expiryDate));

            views.attribute1EditText.setText(state.batch.attr1);
            views.attribute2EditText.setText(state.batch.attr2);

            views.detailsEditText.setText(state.batch.details);

            // The supplier code field is made visible only when no business partner was passed;
            // otherwise it is filled from the partner's code.
            if (state.batch.item.needsUniquifiedBatchNumber()) {
                if (businessPartner == null) {
                    views.cheeseSupplierCodeInputLayout.setVisibility(View.VISIBLE);
                    views.cheeseSupplierCodeEditText.setText(state.batch.supplierCode);
                } else
                    views.cheeseSupplierCodeEditText.setText(businessPartner.code);
            }
        }
    }

    /**
     * Overridable hook; these three methods let subclasses read and write a quantity other than
     * the assigned one.
     */
    protected double getBatchQuantity(Batch batch) {
        return batch.getAssignedQuantity();
    }

    protected void setBatchQuantity(Batch batch, double quantity) {
        batch.setAssignedQuantity(quantity);
    }

    protected double getBatchStockQuantity(Batch batch) {
        return batch.getAssignedStockQuantity();
    }

    /**
     * Only reacts when locations are used; it hands the line and the current batch to the
     * subclass's location activity.
     */
    public void onClickQuantityEditText(View view) {
        if (useLocations()) {
            startActivityForResult(new IntentEncoder(this, getAddLocationsActivity())
                    .put(LINE, line)
                    .put("batch", state.batch)
                    .finish(), REQUEST_LOCATIONS
            );
        }
    }

    protected abstract Class<?> getAddLocationsActivity();

    /**
     * Whether locations are needed depends only on the batch's warehouse.
     */
    protected boolean useLocations() {
        return state.batch.warehouse.hasLocations;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intentDecoder) {
        super.onActivityResult(requestCode, resultCode, intentDecoder);
        // The location list is replaced rather than merged, so locations deselected in the picker
        // disappear from the batch.
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOCATIONS) {
            List<Location> locations = intentDecoder.getModelList("locations");
            state.batch.locations.clear();
            state.batch.locations.addAll(locations);
            updateQuantityBasedOnLocations();
        }
    }

    /**
     * Converts each location's assigned quantity into the selected unit and sums them. For
     * example, 3 and 2 already in that unit give 5. A sum of 0 clears the field instead of showing
     * zero.
     */
    private void updateQuantityBasedOnLocations() {
        double qty = 0;

        for (Location location : state.batch.locations)
            qty += Unit.convert(location.assignedQuantity, location.unit, state.selectedUnit);

        if (qty == 0)
            views.quantityEditText.setText(null);
        else
            views.quantityEditText.setText(NF.format(qty));
    }

    /**
     * The batch is returned only when updateBatch reports success.
     */
    public void onClickDoneButton(View view) {
        updateBatch(finished -> {
            if (finished)
                returnListItem(this, state.batch);
        });
    }

    protected abstract boolean useExistingBatches();

    /**
     * Each path here ends in exactly one call to the callback, either directly or inside a backend
     * callback. The first invalid input stops the method before the batch is changed.
     */
    protected void updateBatch(EditHandler callback) {
        if (views.batchNumberEditText.length() == 0) {
            Alert.show(this, R.string.error_input_batch_number);
            callback.editFinished(false);
            return;
        }

        // Without locations, the typed quantity is checked. It is copied into the batch further
        // down, after the checks.
        double quantity = useLocations() ? getBatchQuantity(state.batch) : NF.parseDouble(views.quantityEditText);
        if (quantity <= 0) {
            Alert.show(this, R.string.error_input_quantity);
            callback.editFinished(false);
            return;
        }

        // The batch number is written before the stock lookup because the lookup reads it back
        // through getBatchNumber.
        state.batch.batchNumber = views.batchNumberEditText.getText().toString();

        if (!useLocations())
            setBatchQuantity(state.batch, quantity);
        // The unit is copied even when it is null.
        state.batch.unit = state.selectedUnit;

        // Dates and attributes are taken from the form only for new batches; existing batches keep their own.
        if (!useExistingBatches()) {
            state.batch.productionDate = DF.parse(views.productionDateEditText);
            state.batch.expiryDate = DF.parse(views.expiryDateEditText);

            state.batch.attr1 = views.attribute1EditText.getText().toString();
            state.batch.attr2 = views.attribute2EditText.getText().toString();
            state.batch.details = views.detailsEditText.getText().toString();

            state.batch.supplierCode = views.cheeseSupplierCodeEditText.getText().toString();
        }

        // Existing batches must be found in the backend for the item and warehouse before the edit
        // counts as finished.
        if (useExistingBatches()) {
            String itemCode = state.batch.item.code;
            String batchNumber = state.batch.getBatchNumber();
            Warehouse whs = state.batch.warehouse;

            // The in-progress flag is cleared in both the success and the error callback.
            setTransactionInProgress(true);
            B1IO.in().getBatchStock(itemCode, batchNumber, whs, batchStock -> {
                setTransactionInProgress(false);
                if (batchStock == null) {
                    Alert.show(this, R.string.error_not_found_batch_number);
                    callback.editFinished(false);
                    return;
                }

                // The comparison uses the stock-unit quantity, so it matches onHand regardless of
                // the unit chosen on screen.
                double assignedStockQuantity = getBatchStockQuantity(state.batch);

                // Rejects only when the check applies and onHand is below the assigned quantity.
                // For example, onHand 4 against 5 fails, while 5 against 5 passes.
                if (checkOverQuantity() && batchStock.onHand < assignedStockQuantity) {
                    Alert.show(this, R.string.error_input_over_qty_batch);
                    callback.editFinished(false);
                } else {
                    callback.editFinished(true);
                }
            }, exception -> {
                setTransactionInProgress(false);
                reportException(exception);
                callback.editFinished(false);
            });
        } else
            callback.editFinished(true);
    }

    /**
     * All three conditions must hold: an inventory item, negative stock not allowed, and stock
     * that can be queried.
     */
    private boolean checkOverQuantity() {
        return state.batch.item.isInventoryItem &&
                !Options.opts.negativeStockAllowed &&
                B1IO.canQueryStock();
    }

    @Override
    public void handleGS1(GS1 gs1) {
        Date productionDate = gs1.getProductionDate();
        Date expiryDate = gs1.getExpiryDate();

        if (productionDate != null)
            views.productionDateEditText.setText(DF.format(productionDate));

        if (expiryDate != null)
            views.expiryDateEditText.setText(DF.format(expiryDate));

        // The supplier code is looked up by barcode only when the visible supplier field is in
        // use, that is, when no business partner was given.
        if (state.batch.item.needsUniquifiedBatchNumber() && businessPartner == null) {
            String barcode = gs1.getItemBarcode();
            if (barcode != null)
                B1IO.in().getBarcodes(barcode, this::handleBarcodes, this::reportException);
        }
    }

    private void handleBarcodes(List<Barcode> barcodes) {
        // The first barcode's name is used; an empty result leaves the field unchanged.
        if (barcodes.size() > 0) {
            views.cheeseSupplierCodeEditText.setText(barcodes.get(0).name);
        }
    }

    /**
     * Receives true when the batch passed every check and was updated, false otherwise.
     */
    public interface EditHandler {
        void editFinished(boolean success);
    }

    /**
     * Holds the screen's view references, filled by init(this) in onCreate.
     */
    public static class Views extends ViewsDeclarator {
        public Button palletDecButton;
        public Button placeDecButton;
        public Button placeIncButton;
        public Button palletIncButton;
        public TextView itemTextView;
        public ViewGroup placeAndPalletLayout;
        public TextView placeTextView;
        public TextView palletTextView;
        TextView titleTextView;
        public EditText batchNumberEditText;
        public EditText quantityEditText;
        public TextInputLayout productionDateInputLayout;
        public EditText productionDateEditText;
        public TextInputLayout expiryDateInputLayout;
        public EditText expiryDateEditText;
        public EditText attribute1EditText;
        public TextInputLayout attribute1InputLayout;
        public EditText attribute2EditText;
        public TextInputLayout attribute2InputLayout;
        public EditText detailsEditText;
        public TextInputLayout detailsInputLayout;
        public Spinner<Unit> unitSpinner;
        public Button doneButton;
        public ConstraintLayout datesLayout;

        EditText cheeseSupplierCodeEditText;
        TextInputLayout cheeseSupplierCodeInputLayout;

        protected Views() {}
    }

    /**
     * Kept for the activity's lifetime so the batch and unit survive the asynchronous callbacks;
     * selectedUnit can be null, as described in onFirstCreate.
     */
    public static class State extends BaseActivity.State {
        public Batch batch;
        Unit selectedUnit;
    }

}
