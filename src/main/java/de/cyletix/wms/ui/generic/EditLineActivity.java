/*
 * Abstract editor for one document line. The user picks an item by typed code, by item picker, or
 * by scanned plain or GS1 barcode, then picks unit, source and target warehouse, and either types
 * a quantity or hands the quantity to batch, serial or location sub-screens. The edited line lives
 * in state.line: onFirstCreate sets it from the intent, and onPostCreate copies it into the
 * widgets. Widget changes flow back into the line through the afterChange hooks, and asynchronous
 * B1IO queries fill the spinners and resolve items. The done button runs updateEditedLine, which
 * validates and answers through an EditHandler; on success the line is returned with
 * returnListItem. Subclasses supply the sub-screen classes, the item filter, and whether existing
 * items, a single batch or batch number generation are used.
 */
package de.cyletix.wms.ui.generic;

import android.content.Intent;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Date;
import java.util.List;

/**
 * Editor, which sets the quantity and selects the item and other fields
 * <p>
 * It allows for a batch, serial and location selection, dependent on the list item.
 */

public abstract class EditLineActivity<S extends EditLineActivity.State<L>, D extends Document, L extends Line<D>>
        extends BaseActivity<S> implements ListItemEditor<L> {

    /**
     * Widget references are filled by init(this) in onCreate, so none of them may be read before
     * that call.
     */
    public static class Views extends ViewsDeclarator {
        public Button doneButton;
        public TextView batchNumberTextView, warehouseTextView, warehouseToTextView, barcodeTextView;
        public EditText batchNumberEditText, quantityEditText;
        EditText itemCodeEditText, itemNameEditText;
        public EditText productionDateEditText, expiryDateEditText, locationCodeEditText;
        public TextInputLayout itemNameInputLayout, productionDateInputLayout, locationCodeInputLayout;
        TextInputLayout batchNumberInputLayout, expiryDateInputLayout;
        public Spinner<Warehouse> warehouseSpinner;
        public Spinner<Warehouse> warehouseToSpinner;
        public Spinner<Unit> unitSpinner;
        public Button ingredientsButton;
        public Button locationsToButton;
        ConstraintLayout datesLayout;
        public ConstraintLayout quantityLayout;
        public ConstraintLayout itemSelectionLayout;
        public LinearLayout linearLayout;
        Button itemSelectionButton;
        ProgressBar itemProgressBar;

        protected Views() {
        }
    }

    /**
     * The line held here is read and written by every handler in this class.
     */
    public static class State<L extends Line<?>> extends BaseActivity.State {
        public L line;
    }

    /**
     * updateEditedLine and checkBatchAndFinish call editFinished once on each of their paths. The
     * call is either synchronous or comes from an asynchronous B1IO callback, so callers must not
     * assume it has happened when updateEditedLine returns.
     */
    public interface EditHandler {
        void editFinished(boolean success);
    }

    public static final String BASE_DOC = "base doc";
    /**
     * Intent key for the business partner. It is read in onCreate and forwarded to the batches
     * screen.
     */
    public static final String BUSINESS_PARTNER = "business partner";

    /**
     * Request codes that onActivityResult compares by equality to route results, so each must
     * differ from the others.
     */
    private final int REQUEST_ITEM = genInt(),
            REQUEST_BATCH = genInt(),
            REQUEST_BATCHES = genInt(),
            REQUEST_SERIALS = genInt(),
            REQUEST_LOCATIONS = genInt(),
            REQUEST_LOCATIONS_TO = genInt();

    protected Views views;
    /**
     * Last pending barcode lookup, kept so that a newer scan can ask it to cancel before starting
     * its own.
     */
    private AsyncHandle<?> barcodeQueryAsyncHandle = null;
    /**
     * Fields from the most recent scan. They prefill the batch and serial sub-screens and the
     * single-batch fields. A raw barcode resets them, with a scannedQuantity of -1 meaning no
     * quantity.
     */
    private String scannedBatch;
    private Date scannedProdDate, scannedExpDate;
    private double scannedQuantity;
    private String scannedSerial;
    /**
     * Taken from the intent. It feeds the uniquified batch number preview and the batches screen.
     */
    private BusinessPartner businessPartner;

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        setContentView(R.layout.activity_generic_edit_line);
        businessPartner = intentDecoder.getModel(BUSINESS_PARTNER);

        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());
        setEditTextsIgnoredForAutoFocus(views.itemNameEditText);

        views.quantityEditText.setOnClickListener(this::onClickQuantityEditText);
        views.unitSpinner.setStringifier(UnitBaseData::displayString);
        views.unitSpinner.setOnItemSelectedListener(unit -> {
            state.line.setUnit(unit);
            afterChangeSelectedUnit();
        });

        views.warehouseSpinner.setStringifier(Warehouse::displayString);
        // Changing the warehouse invalidates any batch, serial or location assignment, because
        // those belong to the old warehouse.
        views.warehouseSpinner.setOnItemSelectedListener(selectedWarehouse -> {
            if (!selectedWarehouse.equals(state.line.warehouse)) {
                Runnable changeOp = () -> {
                    state.line.warehouse = selectedWarehouse;
                    views.warehouseSpinner.setSelectedItem(selectedWarehouse);
                    state.line.batches.clear();
                    state.line.serials.clear();
                    state.line.locations.clear();
                    afterChangeSelectedWarehouse();
                };
                if (state.line.useBatches() || state.line.useSerials() || state.line.useLocations()) {
                    // The spinner is put back on the old warehouse while the prompt is open. If
                    // the user declines, the display still matches the line; changeOp selects the
                    // new warehouse only on confirmation.
                    views.warehouseSpinner.setSelectedItem(state.line.warehouse);
                    Alert.prompt(this, R.string.edit_line_alert_change_warehouse, changeOp);
                } else
                    changeOp.run();
            }
        });

        views.warehouseToSpinner.setStringifier(Warehouse::displayString);
        views.warehouseToSpinner.setOnItemSelectedListener(selectedWarehouse -> {
            if (!selectedWarehouse.equals(state.line.warehouseTo)) {
                state.line.warehouseTo = selectedWarehouse;
                afterChangeSelectedWarehouseTo();
            }
        });

        // In this profile the item code is numeric only and the warehouse choice is hidden, so the
        // line keeps whatever warehouse resetItemBoundFields or the incoming line gives it.
        if (Profile.prof == Profile.CHEESE) {
            views.itemCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);   // only numbers allowed
            views.warehouseTextView.setVisibility(View.GONE);
            views.warehouseSpinner.setVisibility(View.GONE);

            views.batchNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // the key listener allows digits, letters, space and a few symbols
            views.batchNumberEditText.setKeyListener(DigitsKeyListener.getInstance("01234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-/._ "));
        }
    }

    @Override
    protected void onFirstCreate(IntentDecoder intentDecoder) {
        super.onFirstCreate(intentDecoder);
        // The line comes from the intent via ListItemEditor's getEditedListItem; the cast to L is
        // unchecked.
        state.line = (L) getEditedListItem(intentDecoder);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // When an existing line is opened, the item-dependent widgets are rebuilt first. The
        // quantity field is then filled from the line's own quantity.
        if (state.line.item != null) {
            afterChangeSelectedItem();
            views.itemNameEditText.setText(state.line.getItemName());
            updateQuantityEditText();

            // For multi-batch lines, existing batches may set the unit when they all share one.
            if (!useSingleBatch()) {
                if (state.line.batches.size() > 0)
                    afterChangeSelectedBatches();
            }
        }
        // A serial-based line shows its derived quantity even if no item is set.
        if (state.line.serials.size() > 0)
            updateQuantityEditText();
    }

    /**
     * The item code field comes first while no item is chosen. Otherwise the quantity field comes
     * first, but only when it still needs typing; null means no field should get focus.
     */
    @Override
    protected EditText firstActiveEditText() {
        if (state.line.item == null)
            return views.itemCodeEditText;
        if (quantityInputNeeded())
            return views.quantityEditText;
        else
            return null;
    }

    /**
     * False for lines whose quantity comes from batches, serials or locations, because
     * refreshQuantityEditTextFocusable makes the field non-focusable for them.
     */
    private boolean quantityInputNeeded() {
        return state.line.getQuantity() == 0 && views.quantityEditText.isFocusable();
    }

    protected abstract Class<?> getBatchesActivityClass();

    protected abstract Class<?> getSerialsActivityClass();

    protected abstract Class<?> getLocationsActivityClass();

    protected abstract ItemFilter getItemFilter();

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

    /**
     * Resets every item-dependent widget for the current state.line.item, so the item must be
     * non-null before this is called.
     */
    private void afterChangeSelectedItem() {
        Line line = state.line;
        views.itemCodeEditText.setText(line.item.code);
        views.itemNameEditText.setText(line.getItemName());

        if (Str.nonempty(line.item.barcode)) {
            views.barcodeTextView.setVisibility(View.VISIBLE);
            views.barcodeTextView.setText(getString(R.string.edit_line_text_barcode, line.item.barcode));
        } else
            views.barcodeTextView.setVisibility(View.GONE);

        refreshQuantityEditTextFocusable();


        // An item with unitGroupId -1 gets a single dummy entry built from the line's unit name
        // instead of a queried list. updateEditedLine also skips the unit check for such items.
        if (line.item.unitGroupId == -1) {
            views.unitSpinner.setDummy(Unit.dummy(line.getUnitName()));
        } else {
            // The unit and warehouse lists load asynchronously. Their callbacks read line.unit,
            // line.warehouse and line.warehouseTo when they run, so values set by
            // resetItemBoundFields afterwards are the ones preselected.
            B1IO.in().getUnits(line.item, line.unitFilter(),
                    units -> views.unitSpinner.setItems(units, line.unit),
                    this::reportException);
        }

        // set items in warehouse/to warehouse spinners.
        B1IO.in().getWarehouseStock(line.item.code, warehouseStocks -> {
            // Both spinners offer the same warehouses: those returned in the item's warehouse
            // stock.
            List<Warehouse> warehouses = Fn.map(warehouseStocks, w -> w.warehouse);
            views.warehouseSpinner.setItems(warehouses, line.warehouse);
            views.warehouseToSpinner.setItems(warehouses, line.warehouseTo);
        }, this::reportException);

        // batch stuff
        views.batchNumberInputLayout.setVisibility(View.GONE);
        views.datesLayout.setVisibility(View.GONE);
        views.expiryDateInputLayout.setEnabled(true);

        views.batchNumberTextView.setVisibility(View.GONE);
        if (line.useBatches() && useSingleBatch()) {
            views.batchNumberEditText.setText("");
            views.productionDateEditText.setText("");
            views.expiryDateEditText.setText("");

            if (useExistingItems()) {   // selection of existing batch number, dates are not needed
                views.batchNumberInputLayout.setVisibility(View.VISIBLE);
                // In existing-item mode the batch number is chosen from BatchesActivity via
                // onClickBatchNumberEditText, not typed.
                views.batchNumberEditText.setFocusable(false);
            } else if (useBatchNumberGeneration()) {   // generated batch number from production date, expiry date is not needed
                views.datesLayout.setVisibility(View.VISIBLE);
                // The expiry date is derived from the production date in this mode, so it is
                // displayed but not editable.
                views.expiryDateInputLayout.setEnabled(false);

                Batch lastIgnedBatch = ExternalStorage.get().loadLastAddedIgnBatch(); // prefill the production date with that of the last added IGN batch
                if (lastIgnedBatch != null) {
                    if (lastIgnedBatch.productionDate != null) {
                        views.productionDateEditText.setText(DF.format(lastIgnedBatch.productionDate));
                    }
                }

            } else {
                // Free entry: batch number and both dates are typed by the user.
                views.batchNumberInputLayout.setVisibility(View.VISIBLE);
                views.datesLayout.setVisibility(View.VISIBLE);
            }

            views.batchNumberTextView.setVisibility(View.VISIBLE);
            refreshBatchNumberTextView(); // preview of the resulting batch number
        }
    }

    /**
     * A subclass hook. The base version needs the warehouse set to decide focusability and
     * redisplays the quantity.
     */
    protected void afterChangeSelectedWarehouse() {
        refreshQuantityEditTextFocusable();
        updateQuantityEditText();
    }

    protected void afterChangeSelectedWarehouseTo() {
        // do nothing
    }

    /**
     * The quantity can be typed only when item and warehouse are set and the line uses neither
     * serials, locations nor multiple batches. Otherwise the field is made non-focusable and a
     * click on it opens a sub-screen. For example, a batch item with useSingleBatch false gets a
     * non-focusable field.
     */
    private void refreshQuantityEditTextFocusable() {
        Line line = state.line;
        if (line.item != null
                && line.warehouse != null
                && (!line.useBatches() || useSingleBatch())
                && !line.useSerials()
                && !line.useLocations())
            views.quantityEditText.setFocusableInTouchMode(true);
        else
            views.quantityEditText.setFocusable(false);
    }

    /**
     * Single-batch mode replaces the batches screen with inline batch number and date fields.
     */
    protected boolean useSingleBatch() {
        return false;   // Default is false, subclasses override it to use a single batch.
    }

    protected abstract boolean useExistingItems();

    protected boolean useBatchNumberGeneration() {
        return false;
    }

    private void afterChangeSelectedUnit() {
        updateQuantityEditText();
    }

    /**
     * Called after the batch list changes. The line takes the batches' unit only if they agree.
     * For example, units A, A select A; units A, B leave the line's unit as it was.
     */
    private void afterChangeSelectedBatches() {

        // the unit is only taken over when all batches share it
        Unit unit = null;
        boolean sameUnit = true;
        for (Batch batch : state.line.batches) {
            if (unit == null)
                unit = batch.unit;
            else if (!unit.equals(batch.unit)) {
                sameUnit = false;
                break;
            }
        }

        if (sameUnit) {
            state.line.setUnit(unit);
            views.unitSpinner.setSelectedItem(unit);
        }

        updateQuantityEditText();
    }


    /**
     * Shows the line's own quantity, so for batch, serial or location lines it reflects their
     * assignments. A zero or negative quantity leaves the field empty.
     */
    private void updateQuantityEditText() {
        double quantity = state.line.getQuantity();
        if (quantity > 0)
            views.quantityEditText.setText(NF.format(quantity));
        else
            views.quantityEditText.setText(null);
    }

    @Override
    public void onEditTextFocusChange(View view, boolean hasFocus) {
        super.onEditTextFocusChange(view, hasFocus);

        // Work here happens only when a field loses focus, that is, once input in it is finished.
        if (hasFocus)
            return;

        if (view == views.itemCodeEditText) {
            Item item = state.line.item;
            String codeNow = views.itemCodeEditText.getText().toString();
            // The item is queried only if the typed code differs from the current item's code, so
            // leaving the field unchanged keeps all item-bound fields.
            if (!codeNow.isEmpty()
                    && (item == null || !item.code.equals(codeNow)))
                queryItemCode(codeNow);
        }

        // The batch number preview depends on the batch and production date fields, so any field
        // losing focus refreshes it.
        if (useSingleBatch()) {
            refreshBatchNumberTextView();
        }
    }

    /**
     * The text is looked up as an item code first and as a barcode only when no item is found;
     * among several barcodes, the first one wins.
     */
    private void queryItemCode(final String itemCode) {
        startItemQuery();
        B1IO.in().getItem(itemCode, item -> {
            if (item != null) {
                endItemQuery(item, null);
            } else {
                B1IO.in().getBarcodes(itemCode, barcodes -> {
                    if (barcodes.isEmpty()) {
                        endItemQuery(null, null);
                    } else {
                        Barcode barcode = barcodes.get(0);
                        endItemQuery(barcode.item, null);
                        // The barcode's unit is applied after endItemQuery because, for a new
                        // item, endItemQuery's resetItemBoundFields sets the default unit. Setting
                        // it earlier would be overwritten.
                        state.line.setUnit(barcode.unit);
                        afterChangeSelectedUnit();
                    }
                }, exception -> endItemQuery(null, exception));
            }
        }, exception -> endItemQuery(null, exception));
    }

    /**
     * Ends a query started by startItemQuery and re-enables the picker on every outcome.
     */
    private void endItemQuery(Item item, Exception exception) {
        Line line = state.line;
        views.itemProgressBar.setVisibility(View.GONE);
        views.itemSelectionButton.setEnabled(true);

        if (exception != null)  reportException(exception);
        else if (item == null) {
            Alert.show(this, R.string.error_not_found_item);
            views.itemCodeEditText.requestFocus();
        } else if (!item.equals(line.item)) {
            line.item = item;
            afterChangeSelectedItem();
            resetItemBoundFields();
            views.quantityEditText.requestFocus();
        }
    }

    /**
     * Shows the batch number the line will receive. In generation mode it also writes the derived
     * expiry date into its field. With no usable input, the preview shows "-"; for example, an
     * empty production date in generation mode gives "-" and an empty expiry field.
     */
    protected void refreshBatchNumberTextView() {
        String text, batchNumber = null;
        Date expiryDate = null;

        if (useBatchNumberGeneration()) {
            Date productionDate = DF.parse(views.productionDateEditText);
            if (productionDate != null) {
                batchNumber = Cheese.generateBatchNumber(state.line.item, productionDate);
                expiryDate = Cheese.expiryDate(state.line.item, productionDate);
            }
        } else {
            // For items needing a uniquified number, the text of the batch number field (held in
            // itemCode) is combined with the production date and partner code. Without both the
            // text and a date, no number is shown.
            if ((state.line.item != null) && state.line.item.needsUniquifiedBatchNumber()) {
                String itemCode = views.batchNumberEditText.getText().toString();
                Date productionDate = DF.parse(views.productionDateEditText);
                if (productionDate != null && Str.nonempty(itemCode))
                    batchNumber = Cheese.uniquifiedBatchNumber(itemCode, productionDate, businessPartner.code);
            } else
                batchNumber = views.batchNumberEditText.getText().toString();
        }

        text = getString(R.string.edit_line_text_batch_number, Str.ifEmpty(batchNumber, "-"));
        views.batchNumberTextView.setText(text);
        // The expiry field is rewritten only in generation mode, where it shows the derived date.
        if (useBatchNumberGeneration())
            views.expiryDateEditText.setText(expiryDate == null ? "" : DF.format(expiryDate));
    }

    public void onClickDoneButton(View view) {
        finishEditing();
    }

    /**
     * In this profile, completing the last field finishes the edit without pressing done.
     */
    @Override
    protected void onFieldsDone() {
        super.onFieldsDone();
        if (Profile.prof == Profile.CHEESE)
            finishEditing();
    }

    private void finishEditing() {
        // In this profile, leaving without an item returns RESULT_CANCELED without running any
        // validation.
        if (Profile.prof == Profile.CHEESE && state.line.item == null) {
            hideKeyboard();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // The progress dialog covers the asynchronous validation. On failure it is dismissed
            // and the screen stays open with the alert shown by updateEditedLine.
            showProgressDialog();
            updateEditedLine(state.line, finished -> {
                dismissProgressDialog();
                if (finished) {
                    hideKeyboard();
                    returnListItem(this, state.line);
                }
            });
        }
    }

    /**
     * Performs the changes on 'line' from its representation on the GUI and
     * reports through the handler whether the input was accepted.
     *
     * @param line The edited line to be updated
     */
    protected void updateEditedLine(L line, EditHandler editHandler) {
        // Checks run in order quantity, item, unit, so an empty form reports the quantity first.
        // The quantity is read from the field even for lines whose field shows a derived quantity.
        String itemName = views.itemNameEditText.getText().toString();
        double quantity = NF.parseDouble(views.quantityEditText);

        if (quantity <= 0) {
            Alert.show(this, R.string.error_input_quantity);
            editHandler.editFinished(false);
            return;
        }

        if (line.item == null) {
            Alert.show(this, R.string.error_input_item);
            editHandler.editFinished(false);
            return;
        }

        if (line.item.unitGroupId != -1 && line.unit == null) {
            Alert.show(this, R.string.error_input_unit);
            editHandler.editFinished(false);
            return;
        }

        line.itemName = itemName;

        // Only plain lines get the typed quantity via setQuantity; batch, serial and location
        // lines keep the quantity defined by their assignments.
        if (line.useBatches()) {
            if (useSingleBatch()) {
                // In single-batch mode the line's batches are replaced by one batch built from the
                // current item, warehouse, unit and typed quantity.
                Batch batch = new Batch();
                line.batches.clear();
                line.batches.add(batch);
                batch.item = line.item;
                batch.warehouse = line.warehouse;
                batch.unit = line.unit;
                batch.setAssignedQuantity(quantity);


                if (useBatchNumberGeneration()) { // generate new batch number
                    Date productionDate = DF.parse(views.productionDateEditText);
                    if (productionDate == null) {
                        Alert.show(this, R.string.error_input_production_date);
                        views.productionDateEditText.requestFocus();
                        editHandler.editFinished(false);
                        return;
                    }
                    // The same derivation as the preview in refreshBatchNumberTextView, so the
                    // saved batch matches what was shown.
                    batch.batchNumber = Cheese.generateBatchNumber(line.item, productionDate);
                    batch.productionDate = productionDate;
                    batch.expiryDate = Cheese.expiryDate(line.item, productionDate);
                } else {    // use given values
                    batch.batchNumber = views.batchNumberEditText.getText().toString();
                    if (Str.empty(batch.batchNumber)) {
                        Alert.show(this, R.string.error_input_batch_number);
                        views.batchNumberEditText.requestFocus();
                        editHandler.editFinished(false);
                        return;
                    }
                    batch.productionDate = DF.parse(views.productionDateEditText);
                    batch.expiryDate = DF.parse(views.expiryDateEditText);
                }

                // Only when existing items are used must the batch already exist in the warehouse.
                if (useExistingItems()) {
                    checkBatchAndFinish(batch, editHandler);
                } else {
                    editHandler.editFinished(true);
                }
            } else {
                editHandler.editFinished(true);
            }
        } else if (line.useSerials()) {
            editHandler.editFinished(true);
        } else if (line.useLocations()) {
            editHandler.editFinished(true);
        } else {
            line.setQuantity(quantity);
            // The stock check compares on-hand stock with the line's stock quantity. For example,
            // on hand 5 against a stock quantity of 6 rejects the line.
            if (checkOverQuantity()) {
                B1IO.in().getItemStock(line.item, line.warehouse, stock -> {
                    if (stock.onHand < line.getStockQuantity()) {
                        Alert.show(this, R.string.error_input_over_qty);
                        editHandler.editFinished(false);
                    } else {
                        editHandler.editFinished(true);
                    }
                }, exception -> {
                    reportException(exception);
                    editHandler.editFinished(false);
                });
            } else {
                editHandler.editFinished(true);
            }
        }

    }

    /**
     * All four conditions must hold: an inventory item, negative stock not allowed, existing items
     * used, and stock queryable.
     */
    private boolean checkOverQuantity() {
        return state.line.item.isInventoryItem
                && !Options.opts.negativeStockAllowed
                && useExistingItems()
                && B1IO.canQueryStock();
    }

    /**
     * Looks up the entered batch in the line's warehouse. A missing batch always fails; a shortage
     * fails only when checkOverQuantity applies, for example 8 on hand against a demand of 10.
     */
    private void checkBatchAndFinish(Batch idealBatch, EditHandler editHandler) {
        Line line = state.line;

        // The in-progress flag is cleared in both callbacks, so it never outlives the query.
        setTransactionInProgress(true);

        B1IO.in().getBatchStock(line.item.code, idealBatch.getBatchNumber(), line.warehouse, closestBatch -> {
            setTransactionInProgress(false);
            double demand = idealBatch.getAssignedStockQuantity();
            if (closestBatch == null) {
                Alert.show(this, R.string.error_not_found_batch_number);
                editHandler.editFinished(false);
            } else if (checkOverQuantity() && (closestBatch.onHand < demand)) {
                Alert.show(this, R.string.error_input_over_qty_batch);
                editHandler.editFinished(false);
            } else {
                editHandler.editFinished(true);
            }
        }, exception -> {
            setTransactionInProgress(false);
            reportException(exception);
            editHandler.editFinished(false);
        });
    }

    /**
     * The picker's result arrives in onActivityResult under REQUEST_ITEM.
     */
    public void onClickItemSelectionButton(View view) {
        Intent intent = new IntentEncoder(this, ItemsActivity.class)
                .put("filter", getItemFilter())
                .finish();
        startActivityForResult(intent, REQUEST_ITEM);
    }

    /**
     * The field is non-focusable for these kinds of lines, so a click opens the matching
     * sub-screen. Values from the last scan are passed on as prefills.
     */
    public void onClickQuantityEditText(View view) {
        if (state.line.useBatches() && !useSingleBatch()) {
            startBatchesActivity(scannedBatch, scannedProdDate, scannedExpDate);
        } else if (state.line.useSerials()) {
            startSerialsActivity(scannedSerial);
        } else if (state.line.useLocations()) {
            startLocationsActivity();
        }
    }

    public void onClickBatchNumberEditText(View view) {
        // Outside existing-item mode the batch number is typed directly, so the click does
        // nothing.
        if (state.line.item == null || !useExistingItems())
            return;

        Intent intent = new IntentEncoder(this, BatchesActivity.class)
                .put("item", state.line.item)
                .put("warehouse", state.line.warehouse)
                .finish();
        startActivityForResult(intent, REQUEST_BATCH);
    }

    /**
     * The base version always throws; it is reached only when a subclass does not override it.
     */
    public void onClickIngredientsButton(View view) {
        throw new RuntimeException("This method is only meant for the IGN module.");
    }

    public void onClickLocationCodeEditText(View view) {
        throw new RuntimeException("This method is only meant for the INC module.");
    }

    public void onClickLocationsToButton(View view) {
        startLocationsToActivity();
    }

    /**
     * The line, the scan prefills and the partner always go to the batches screen. The base line's
     * open quantity goes only when a base line exists.
     */
    private void startBatchesActivity(String prefilledBatchNumber, Date prefilledProdDate, Date prefilledExpDate) {
        Line line = state.line;
        IntentEncoder intentEncoder = new IntentEncoder(this, getBatchesActivityClass())
                .put("line", line)
                .put("batch number", prefilledBatchNumber)
                .put("production date", prefilledProdDate)
                .put("expiry date", prefilledExpDate)
                .put(BUSINESS_PARTNER, businessPartner);

        if (line.baseLine != null) {
            intentEncoder.put("quantity", line.baseLine.openQuantity);
        }

        Intent intent = intentEncoder
                .put("unit", line.unit)
                .finish();
        startActivityForResult(intent, REQUEST_BATCHES);
    }

    /**
     * Unlike the batches and locations screens, this one receives the unit only together with a
     * base line's open quantity.
     */
    private void startSerialsActivity(String prefilledSerialNumber) {
        Line line = state.line;
        IntentEncoder intentEncoder = new IntentEncoder(this, getSerialsActivityClass())
                .put("line", line);

        if (prefilledSerialNumber != null) {
            intentEncoder.put("serial number", prefilledSerialNumber);
        }

        if (line.baseLine != null) {
            intentEncoder.put("quantity", line.baseLine.openQuantity)
                    .put("unit", line.unit);
        }

        Intent intent = intentEncoder.finish();
        startActivityForResult(intent, REQUEST_SERIALS);
    }

    private void startLocationsActivity() {
        Line line = state.line;
        IntentEncoder intentEncoder = new IntentEncoder(this, getLocationsActivityClass())
                .put("line", line);

        if (line.baseLine != null)
            intentEncoder.put("quantity", line.baseLine.openQuantity);

        Intent intent = intentEncoder
                .put("unit", line.unit)
                .finish();
        startActivityForResult(intent, REQUEST_LOCATIONS);
    }

    /**
     * Reuses the locations screen with the "dest locations" flag. It passes the line's current
     * quantity rather than a base line's open quantity.
     */
    private void startLocationsToActivity() {
        Line line = state.line;
        Intent intent = new IntentEncoder(this, getLocationsActivityClass())
                .put("dest locations", true)
                .put("line", line)
                .put("quantity", line.getQuantity())
                .put("unit", line.unit)
                .finish();
        startActivityForResult(intent, REQUEST_LOCATIONS_TO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intentDecoder) {
        super.onActivityResult(requestCode, resultCode, intentDecoder);

        // Cancelled sub-screens leave the line untouched.
        if (resultCode != RESULT_OK)
            return;

        Line line = state.line;

        if (requestCode == REQUEST_ITEM) {
            Item item = intentDecoder.getModel("item");
            Util.ensure(item != null, "Item selection activity returned null.");
            // Picking the same item again keeps the existing fields, as in endItemQuery.
            if (item != null && !item.equals(line.item)) {
                line.item = item;
                afterChangeSelectedItem();
                resetItemBoundFields();
                if (views.quantityEditText.isFocusable())
                    views.quantityEditText.requestFocus();
            }
        } else if (requestCode == REQUEST_BATCH) {
            // Only the field text changes here; the batch itself is built from it when editing
            // finishes.
            Batch batch = intentDecoder.getModel("batch");
            views.batchNumberEditText.setText(batch.batchNumber);
            refreshBatchNumberTextView();
        } else if (requestCode == REQUEST_BATCHES) {
            List batches = intentDecoder.getModelList("batches");
            Util.ensure(batches != null, "Batch assignment activity returned null.");
            // Each sub-screen result replaces the whole assignment list rather than merging into
            // it.
            if (batches != null) {
                line.batches.clear();
                line.batches.addAll(batches);
                afterChangeSelectedBatches();
            }
        } else if (requestCode == REQUEST_SERIALS) {
            List serials = intentDecoder.getModelList("serials");
            Util.ensure(serials != null, "Serials activity returned null.");
            if (serials != null) {
                line.serials.clear();
                line.serials.addAll(serials);
                updateQuantityEditText();
            }
        } else if (requestCode == REQUEST_LOCATIONS) {
            List locations = intentDecoder.getModelList("locations");
            Util.ensure(locations != null, "Locations activity returned null.");
            if (locations != null) {
                line.locations.clear();
                line.locations.addAll(locations);
                updateQuantityEditText();
            }
        } else if (requestCode == REQUEST_LOCATIONS_TO) {
            List locations = intentDecoder.getModelList("locations");
            Util.ensure(locations != null, "Locations activity returned null.");
            if (locations != null) {
                // Destination locations do not affect the displayed quantity, so no refresh
                // follows.
                line.locationsTo.clear();
                line.locationsTo.addAll(locations);
            }
        }
    }

    /**
     * Clears everything tied to the previous item and applies the new item's default unit and
     * warehouse to both warehouse fields. The hooks run after the values are set so they see the
     * new ones.
     */
    protected void resetItemBoundFields() {
        Line line = state.line;
        line.itemName = null;
        line.setUnit(line.getDefaultUnit());
        line.warehouse = line.item.defaultWarehouse;
        line.warehouseTo = line.item.defaultWarehouse;
        line.batches.clear();
        line.serials.clear();
        line.locations.clear();
        afterChangeSelectedUnit();
        afterChangeSelectedWarehouse();
        afterChangeSelectedWarehouseTo();
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // All scanned parts are stored before the lookup, because the asynchronous callback
        // applies them only after the item is resolved.
        String scannedGtin = gs1.getItemBarcode();
        scannedQuantity = gs1.getQuantity();
        scannedBatch = gs1.getBatchNumber();
        scannedSerial = gs1.getSerialNumber();
        scannedProdDate = gs1.getProductionDate();
        scannedExpDate = gs1.getExpiryDate();

        if (scannedGtin != null) {
            findItemWithBarcode(scannedGtin);
        } else {    //If a GS1 code doesn't contain a GTIN - proceed to handle other fields
            handleScannedBarcodeFields();
        }
    }

    @Override
    public void handleRawTextBarcode(String barcode) {
        // Clears earlier scan values so they cannot prefill fields for this scan. -1 fails the
        // greater-than-zero check in handleScannedBarcodeFields.
        scannedQuantity = -1;
        scannedBatch = null;
        scannedSerial = null;
        scannedProdDate = null;
        scannedExpDate = null;
        findItemWithBarcode(barcode);
    }

    private void findItemWithBarcode(String barcode) {
        startItemQuery();

        // An older lookup still running is asked to cancel so that its result does not replace a
        // newer scan's item.
        if (barcodeQueryAsyncHandle != null)
            barcodeQueryAsyncHandle.tryCancel();

        barcodeQueryAsyncHandle = B1IO.in().getBarcodes(barcode, barcodes -> {
            if (barcodes.isEmpty()) {
                endItemQuery(null, null);
            } else {
                Barcode found = barcodes.get(0);
                endItemQuery(found.item, null);
                // As in queryItemCode, the unit and scan fields are applied after endItemQuery so
                // that resetting item-bound fields does not overwrite them.
                if (found.unit != null) {
                    state.line.setUnit(found.unit);
                    views.unitSpinner.setSelectedItem(found.unit);
                    afterChangeSelectedUnit();
                }
                handleScannedBarcodeFields();
            }
        }, exception -> endItemQuery(null, exception));
    }

    /**
     * Disables the item picker while a lookup runs; endItemQuery enables it again.
     */
    private void startItemQuery() {
        views.itemProgressBar.setVisibility(View.VISIBLE);
        views.itemSelectionButton.setEnabled(false);
    }

    /**
     * Single-batch lines get the scanned values written straight into their fields. Multi-batch
     * and serial lines open their sub-screen only when the scan carried a batch or serial number.
     * Location lines are left unchanged.
     */
    private void handleScannedBarcodeFields() {
        if (state.line.useBatches()) { // fill the batch fields from the scan
            if (useSingleBatch()) {
                if (scannedQuantity > 0) {
                    views.quantityEditText.setText(NF.format(scannedQuantity));
                }
                if (scannedBatch != null) {
                    views.batchNumberEditText.setText(scannedBatch);
                }
                if (scannedProdDate != null) {
                    views.productionDateEditText.setText(DF.format(scannedProdDate));
                }
                if (scannedExpDate != null) {
                    views.expiryDateEditText.setText(DF.format(scannedExpDate));
                }

                refreshBatchNumberTextView();

            } else if (scannedBatch != null) {
                startBatchesActivity(scannedBatch, scannedProdDate, scannedExpDate);
            }
        } else if (state.line.useSerials()) {
            if (scannedSerial != null) {
                startSerialsActivity(scannedSerial);
            }
        }
    }
}
