/*
 * Collects the batches, with quantities and optional bin locations, that make up one document
 * line, and returns them to the caller as a list. Header input is checked by tryAddBatch, which
 * branches by useExistingBatches: one path looks up batch and location stock through asynchronous
 * B1IO callbacks, the other checks dates and supplier code for a batch created here. Both paths
 * end in addBatch, which merges the entry into an equal batch already listed or appends it. The
 * pending entry lives in instance fields between these calls, while selections and the clicked row
 * index sit in State so they survive recreation. Child screens for batch, location and per-batch
 * location choice report back through onActivityResult, keyed by the request codes.
 */
package de.cyletix.wms.ui.generic;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.DatePicker;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.ui.wtr.WtrBatchesActivity;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Date;
import java.util.List;

/**
 * Shared base for batch-entry screens; subclasses supply the mode (useExistingBatches),
 * transaction type, the locations screen and the editor screen, while list rows are Batch items
 * shown through LineViews.
 */
public abstract class LineBatchesActivity<S extends LineBatchesActivity.State>
        extends ListActivity<S,Batch,LineBatchesActivity.LineViews> {

    /**
     * Intent extra keys; LINE and BUSINESS_PARTNER are read in onCreate and also written into
     * child intents, and RESULT_BATCHES carries the finished list back to the caller.
     */
    public static final String LINE = "line", BUSINESS_PARTNER = "business partner", QUANTITY = "quantity",
            UNIT = "unit", BATCH_NUMBER = "batch number", RESULT_BATCHES = "batches", EXPIRY_DATE = "expiry date",
            PRODUCTION_DATE = "production date";
    /**
     * Request codes taken from genInt so that onActivityResult can tell the four child results
     * apart.
     */
    private final int REQUEST_BATCH = genInt(), REQUEST_LOCATION = genInt(), REQUEST_LOCATIONS = genInt(),
            REQUEST_LOCATIONS_TO = genInt();

    protected HeaderViews header;

    protected Line<?> line;
    protected BusinessPartner businessPartner;
    /**
     * Open quantity of the line in this.unit, or -1 when no QUANTITY extra was passed; -1 hides
     * the remaining-quantity text and loosens the focus rules.
     */
    protected double openQuantity;
    protected Unit unit;

    /**
     * The pending entry: tryAddBatch sets these before the asynchronous stock lookups, and the
     * callbacks in tryAddExistingBatch read them when the results arrive.
     */
    private double quantity, quantityInStockUnit;
    private Batch batch;

    private final QuantityDialog quantityDialog = new QuantityDialog();

    @Override
    protected EditText firstActiveEditText() {
        // Example: openQuantity 10 with one batch of 4 leaves 6, so the quantity field gets focus;
        // with openQuantity -1 and one batch of 4 the remainder is -5, so focus goes to the
        // quantity field only while the list is empty.
        return getItems().isEmpty() || getRemainingQuantity() > 0 ? header.quantityEditText : null;
    }

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(IntentDecoder data) {
        super.onCreate(data);

        // The line is used without a null check throughout, so the LINE extra is required.
        line = data.getModel(LINE);
        businessPartner = data.getModel(BUSINESS_PARTNER);
        // The default of -1 marks a missing open quantity, and later code checks for exactly that
        // value.
        openQuantity = data.getDouble(QUANTITY,-1);
        unit = data.getModel(UNIT);

        header = new HeaderViews().init(views.headerFrame);

        // Hands the header fields to the base class; they are the fields it works through before
        // calling onFieldsDone.
        setAllEditTexts(header.getEditTexts());

        // A line that has a base line shows the item name from that base line instead of its own
        // display name.
        if (line.baseLine != null) {
            header.itemTextView.setText(getString(R.string.line_batches_text_item, line.item.code, line.baseLine.itemName));
        } else {
            header.itemTextView.setText(getString(R.string.line_batches_text_item, line.item.code, line.itemDisplayName()));
        }

        // Unit.
        header.unitSpinner.setStringifier(UnitBaseData::displayString);

        // In the CHEESE profile the field asks for a number keyboard, but the key listener still
        // accepts the characters listed in its string.
        if (Profile.prof == Profile.CHEESE) {
            header.batchNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            header.batchNumberEditText.setKeyListener(DigitsKeyListener.getInstance("01234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-/._ "));
        }

        String batchNumber = data.getString(BATCH_NUMBER);
        if (Str.nonempty(batchNumber)) {
            // Example: "2021234" matches (20, then 2, then four digits) and the field gets "2021";
            // "20212345" with five trailing digits also gives "2021"; "2031234" does not match and
            // is shown in full.
            if (Profile.prof == Profile.CHEESE && batchNumber.matches("^20[12][0-9]{4,5}$")) {
                header.batchNumberEditText.setText(batchNumber.substring(0, 4));
            } else {
                header.batchNumberEditText.setText(batchNumber);
            }
        }

        // Batch fields.

        if (useExistingBatches()) {
            header.batchNumberButton.setVisibility(View.VISIBLE);
            header.batchDatesLayout.setVisibility(View.GONE);
        } else {
            Date productionDate = data.getDate(PRODUCTION_DATE), expiryDate = data.getDate(EXPIRY_DATE);
            if (productionDate != null) {
                header.productionDateEditText.setText(DF.format(productionDate));
            }
            if (expiryDate != null) {
                header.expiryDateEditText.setText(DF.format(expiryDate));
            }

            // Items needing uniquified batch numbers need a supplier code: it is copied from the
            // business partner when one was passed, otherwise the input is shown so the user can
            // type it.
            if (line.item.needsUniquifiedBatchNumber()) {
                if (businessPartner == null) {
                    header.cheeseSupplierCodeInputLayout.setVisibility(View.VISIBLE);
                } else {
                    header.cheeseSupplierCodeEditText.setText(businessPartner.code);
                }
            }

            header.productionDatePickerButton.setOnClickListener(v -> DatePicker.showFor(this, header.productionDateEditText));
            header.expiryDatePickerButton.setOnClickListener(v -> DatePicker.showFor(this, header.expiryDateEditText));
        }

        // The location field appears only for lines that use locations; tryAddBatch and
        // tryAddNewBatch read it under the same condition.
        if (line.useLocations()) {
            header.locationCodeLayout.setVisibility(View.VISIBLE);
        }

        // List.

        views.topButton.setVisibility(View.VISIBLE);
        // The top button adds the entry in the header, the same as finishing the last field.
        views.topButton.setText(R.string.line_batches_button_add_batch);

        views.filterLayout.setVisibility(View.GONE);

        views.bottomButton.setVisibility(View.VISIBLE);
        // The bottom button may first add a pending entry before finishing; see
        // onClickBottomButton.
        views.bottomButton.setText(R.string.done);
    }

    @Override
    protected void onFirstCreate(IntentDecoder data) {
        super.onFirstCreate(data);

        // Runs only on first creation, so the unit and list are seeded from the line once; after
        // recreation both come from the saved state.
        state.selectedUnit = line.unit;

        addItems(line.batches);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // An item with unitGroupId -1 has no unit choices: the spinner shows a dummy unit named
        // after the line's unit and gets no listener, so state.selectedUnit keeps the line's unit.
        if (line.item.unitGroupId == -1) {
            header.unitSpinner.setDummy(Unit.dummy(line.getUnitName()));
        } else {
            // Units load asynchronously; the spinner selects state.selectedUnit so a restored
            // choice is kept, and each later pick is written back to the state.
            B1IO.in().getUnits(line.item, line.unitFilter(), units -> {
                header.unitSpinner.setItems(units, state.selectedUnit);
                header.unitSpinner.setOnItemSelectedListener(selectedUnit -> {
                    state.selectedUnit = selectedUnit;
                });
            }, this::reportException);
        }

        updateRemainingQuantity();
    }

    /**
     * baseDocAssignedQuantity is converted from the batch's old unit before batch.unit is
     * replaced; doing it after the assignment would convert from the new unit to itself.
     */
    protected void setBatchQuantity(Batch batch, double quantity, Unit unit) {
        batch.baseDocAssignedQuantity = Unit.convert(batch.baseDocAssignedQuantity, batch.unit, unit);
        batch.unit = unit;

        line.setBatchQuantity(batch, quantity);
    }

    /**
     * The line stores each location quantity in location.unit; this returns it in the requested
     * unit so quantities of the same location can be added.
     */
    private double getLocationQuantity(Location location, Unit unit) {
        return Unit.convert(line.getLocationQuantity(location), location.unit, unit);
    }

    @Override
    protected void fillListItemActivityIntent(Batch item, IntentEncoder intent) {
        super.fillListItemActivityIntent(item, intent);

        intent.put(LINE, line);
        intent.put(BUSINESS_PARTNER, businessPartner);
    }

    /**
     * Over-quantity checks apply only when all four hold: inventory item, existing-batch mode,
     * negative stock not allowed, and stock can be queried.
     */
    protected boolean checkOverQuantity() {
        return line.item.isInventoryItem && useExistingBatches() && !Options.opts.negativeStockAllowed
                && B1IO.canQueryStock();
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_line_batches;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_line_batches;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_line_batch;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    /**
     * Target screen for both the source-location and destination-location editors of a listed
     * batch.
     */
    protected abstract Class<?> getAddLocationsActivity();

    @Override
    protected void prepareView(ListItemView<LineViews, Batch> lv) {
        LineViews v = lv.views;
        Batch batch = lv.item;

        v.batchNumberTextView.setText(batch.getBatchNumber());

        // When the expected quantity is 0 only the entered quantity is shown, otherwise both; a
        // batch without its own unit uses the line's unit name.
        double quantity = line.getBatchQuantity(batch), baseQuantity = line.getBatchExpectedQuantity(batch);
        String unit = batch.unit != null ? batch.unit.name : line.getUnitName();
        if (baseQuantity == 0) {
            v.quantityTextView.setText(NF.format(quantity, unit));
        } else {
            v.quantityTextView.setText(NF.format(quantity, baseQuantity, unit));
        }

        if (batch.productionDate != null) {
            v.productionDateTextView.setVisibility(View.VISIBLE);
            v.productionDateTextView.setText(getString(R.string.itm_batches_text_production_date,
                    DF.format(batch.productionDate)));
        } else {
            v.productionDateTextView.setVisibility(View.GONE);
        }
        if (batch.expiryDate != null) {
            v.expiryDateTextView.setVisibility(View.VISIBLE);
            v.expiryDateTextView.setText(getString(R.string.itm_batches_text_expiry_date,
                    DF.format(batch.expiryDate)));
        } else {
            v.expiryDateTextView.setVisibility(View.GONE);
        }

        if (Str.nonempty(batch.attr1)) {
            v.attr1TextView.setVisibility(View.VISIBLE);
            v.attr1TextView.setText(getString(R.string.itm_batches_text_attr1, batch.attr1));
        } else {
            v.attr1TextView.setVisibility(View.GONE);
        }

        if (Str.nonempty(batch.attr2)) {
            v.attr2TextView.setVisibility(View.VISIBLE);
            v.attr2TextView.setText(getString(R.string.itm_batches_text_attr2, batch.attr2));
        } else {
            v.attr2TextView.setVisibility(View.GONE);
        }

        // Location text is shown for lines with locations and always for WtrBatchesActivity, which
        // shows a from/to pair.
        if (line.useLocations() || this instanceof WtrBatchesActivity) {
            v.locationInfoTextView.setVisibility(View.VISIBLE);
            v.locationInfoTextView.setText(getLocationText(batch));
        } else {
            v.locationInfoTextView.setVisibility(View.GONE);
        }

        if (Str.nonempty(batch.details)) {
            v.detailsTextView.setVisibility(View.VISIBLE);
            v.detailsTextView.setText(batch.details);
        } else {
            v.detailsTextView.setVisibility(View.GONE);
        }
    }

    private String getLocationText(Batch batch) {
        if (this instanceof WtrBatchesActivity) {
            // For WtrBatchesActivity a side with exactly one location shows its code; zero or two
            // or more locations fall back to that side's warehouse.
            String warehouseFrom = batch.locations.size() == 1 ? batch.locations.get(0).code : line.warehouse.displayString();
            String warehouseTo = batch.locationsTo.size() == 1 ? batch.locationsTo.get(0).code : line.warehouseTo.displayString();
            return getString(R.string.add_lines_text_from_to_warehouse, warehouseFrom, warehouseTo);
        } else {
            // Other screens show a no-locations text, a single code, or all codes joined with line
            // breaks.
            if (batch.locations.isEmpty()) {
                return getString(R.string.lines_text_no_locations);
            } else if (batch.locations.size() == 1) {
                return getString(R.string.lines_text_location, batch.locations.get(0).code);
            } else {
                return getString(R.string.lines_text_locations, Str.join("\n", batch.locations, l -> l.code));
            }
        }
    }

    /**
     * The choices depend on mode: existing batches offer locations when the line uses them and a
     * quantity dialog otherwise; new batches can always be edited and also offer locations when
     * used; destination locations are added in either mode.
     */
    private Alert.Options getOptions(int index, Batch batch) {
        Alert.Options options = Alert.options(this, R.string.prompt_action);
        if (useExistingBatches()) {
            if (line.useLocations()) {
                options.add(R.string.line_batches_dialog_opt_locations, () -> startLocationsActivity(index, batch));
            } else {
                options.add(R.string.prompt_quantity, () -> showQuantityInputDialog(batch));
            }
        } else {
            options.add(R.string.line_batches_dialog_opt_edit_batch, () -> editListItem(index, batch));

            if (line.useLocations()) {
                options.add(R.string.line_batches_dialog_opt_locations, () -> startLocationsActivity(index, batch));
            }
        }

        if (line.useLocationsTo()) {
            options.add(R.string.line_batches_dialog_opt_locations_to, () -> startLocationsToActivity(index, batch));
        }

        return options;
    }

    private void addDeleteOption(Alert.Options options, int index, Batch batch) {
        // canDeleteListItem returns true here, so the delete choice is shown unless a subclass
        // overrides it.
        if (canDeleteListItem(index, batch)) {
            options.add(R.string.list_dialog_opt_line_delete, () -> deleteListItemPrompt(index));
        }
    }

    @Override
    protected void onItemClick(int position, View view, int index, Batch batch) {
        Alert.Options options = getOptions(index, batch);
        addDeleteOption(options, index, batch);
        options.finish();
    }

    @Override
    protected void onItemLongClick(int position, View view, int index, Batch batch) {
        // A long press opens the same choices as a tap.
        onItemClick(position, view, index, batch);
    }

    private void showQuantityInputDialog(Batch batch) {
        // The dialog starts in the batch's own unit and offers units allowed by line.unitFilter.
        quantityDialog.show(this, line.item, line.unitFilter(), batch.unit, true,
                (quantity, unit) -> quantityInputDialogFinished(batch, quantity, unit));
    }

    protected void quantityInputDialogFinished(Batch batch, double quantity, Unit unit) {
        setBatchQuantity(batch, quantity, unit);
        refreshList();
        // Changing a quantity marks the screen as having unsaved data.
        state.hasUnsavedData = true;
    }

    private void startLocationsActivity(int listIndex, Batch batch) {
        // The row index is kept in state rather than a local, so onActivityResult can find the
        // batch again even if the activity was recreated meanwhile.
        state.clickedBatchIndex = listIndex;

        IntentEncoder intent = new IntentEncoder(this, getAddLocationsActivity());
        intent.put(LINE, line);
        intent.put("batch", batch);
        // The source-location editor receives the batch's expected quantity, while
        // startLocationsToActivity passes the quantity already entered.
        intent.put("quantity", line.getBatchExpectedQuantity(batch));
        intent.put("unit", batch.unit);
        startActivityForResult(intent.finish(), REQUEST_LOCATIONS);
    }

    private void startLocationsToActivity(int listIndex, Batch batch) {
        state.clickedBatchIndex = listIndex;

        IntentEncoder intent = new IntentEncoder(this, getAddLocationsActivity());
        // This flag is what makes the shared locations screen edit destination locations.
        intent.put("dest locations", true);
        intent.put(LINE, line);
        intent.put("batch", batch);
        intent.put("quantity", line.getBatchQuantity(batch));
        intent.put("unit", batch.unit);
        startActivityForResult(intent.finish(), REQUEST_LOCATIONS_TO);
    }

    // Header.

    public void onClickBatchNumberButton(View v) {
        // The batch picker gets the item, the warehouse and the currently selected location as its
        // filter.
        IntentEncoder intent = new IntentEncoder(this, BatchesActivity.class);
        intent.put("item", line.item);
        intent.put("warehouse", line.warehouse);
        intent.put("location", state.selectedLocation);

        // The progress dialog stays open until getBatchSelection answers; on an error it is only
        // dismissed and the picker is not opened.
        showProgressDialog();
        getBatchSelection(batches -> {
            dismissProgressDialog();
            // A null selection, the default, starts the picker without a "batches" extra.
            if (batches != null) intent.put("batches", batches);
            startActivityForResult(intent.finish(), REQUEST_BATCH);
        }, this::dismissProgressDialog);
    }

    /**
     * The default has no preselected batches and posts the null answer to the main loop, so
     * callers always get their callback asynchronously.
     */
    protected void getBatchSelection(ResultHandler<List<BatchStock>> handler, ExceptionHandler eh) {
        Async.runOnMainLoop(() -> handler.run(null));
    }

    public void onClickLocationButton(View v) {
        IntentEncoder intent = new IntentEncoder(this, LocationsActivity.class);
        intent.put("item", line.item);
        intent.put("batch", state.selectedBatch);
        intent.put("warehouse", line.warehouse);
        // The unit id is sent only when a unit has been selected.
        if (state.selectedUnit != null) intent.put("unit id", state.selectedUnit.id);
        intent.put("transaction type", getTransactionType());

        startActivityForResult(intent.finish(), REQUEST_LOCATION);
    }

    protected abstract TransactionType getTransactionType();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child screens leave every field and batch unchanged.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQUEST_LOCATION) {
            // The chosen location is kept in state for the next batch lookup and its code is put
            // in the field that tryAddBatch reads.
            LocationStock locationStock = data.getModel("location");
            state.selectedLocation = locationStock.location;
            header.locationCodeEditText.setText(locationStock.location.code);
        } else if (requestCode == REQUEST_LOCATIONS) {
            List<Location> locations = data.getModelList("locations");
            // The returned list replaces the batch's source locations entirely instead of adding
            // to them.
            Batch batch = getItem(state.clickedBatchIndex);
            batch.locations.clear();
            batch.locations.addAll(locations);
            refreshList();
            updateRemainingQuantity();

            state.hasUnsavedData = true;
        } else if (requestCode == REQUEST_LOCATIONS_TO) {
            List<Location> locations = data.getModelList("locations");
            // The same replacement, applied to the destination locations of the clicked batch.
            Batch batch = getItem(state.clickedBatchIndex);
            batch.locationsTo.clear();
            batch.locationsTo.addAll(locations);
            refreshList();
            updateRemainingQuantity();

            state.hasUnsavedData = true;
        } else if (requestCode == REQUEST_BATCH) {
            // The picked batch is kept so the location picker can filter by it.
            state.selectedBatch = data.getModel("batch");
            header.batchNumberEditText.setText(state.selectedBatch.batchNumber);
            // Select next field if quantity has not yet been entered,
            // but not in locations mode.
            if (header.quantityEditText.length() == 0 && !line.useLocations()) {
                Async.runOnMainLoop(500L, () -> {
                    header.quantityEditText.requestFocus();
                    showKeyboard();
                });
            }
        }
    }

    @Override
    protected void onFieldsDone() {
        super.onFieldsDone();

        // Finishing the last header field adds the entry with no follow-up action.
        tryAddBatch(null);
    }

    @Override
    public void onClickTopButton(View v) {
        tryAddBatch(null);
    }

    @Override
    protected Batch createNewListItem() {
        // A fresh batch built from the header: item and warehouse come from the line, and the unit
        // comes from the current selection.
        Batch batch = new Batch();
        batch.item = line.item;
        batch.warehouse = line.warehouse;
        batch.unit = state.selectedUnit;
        batch.batchNumber = header.batchNumberEditText.getText().toString();
        return batch;
    }

    private void tryAddBatch(Runnable afterAdd) {
        // Checks run in order, quantity, then batch number when the line uses batches, then
        // location, and only the first failure is reported.
        quantity = NF.parseDouble(header.quantityEditText);
        if (quantity <= 0) {
            failAddBatch(R.string.error_input_quantity);
            return ;
        }
        // Batch fields.
        if (line.useBatches() && header.batchNumberEditText.length() == 0) {
            failAddBatch(R.string.error_input_batch_number);
            return ;
        }
        // Location field.
        if (line.useLocations() && header.locationCodeEditText.length() == 0) {
            failAddBatch(R.string.error_input_location);
            return ;
        }

        // The stock-unit figure is what the over-quantity checks compare against available and
        // location stock.
        quantityInStockUnit = Unit.convert(quantity, state.selectedUnit, line.item.unitStock);

        batch = createNewListItem();

        // Each later outcome ends this progress display again, through failAddBatch,
        // succeedAddBatch or the lookup error handlers.
        startTopButtonProgressDisplay();

        if (useExistingBatches()) {
            tryAddExistingBatch(afterAdd);
        } else {
            tryAddNewBatch(afterAdd);
        }
    }

    private void tryAddExistingBatch(Runnable afterAdd) {
        String itemCode = line.item.code;
        String bn = batch.getBatchNumber();

        // The chain is batch stock, then the over-quantity check, then for location lines a lookup
        // of the location code and of the batch stock in that location, and finally the quantity
        // is recorded.
        B1IO.in().getBatchStock(itemCode, bn, line.warehouse, batchStock -> {
                    if (batchStock == null) {
                        failAddBatch(R.string.error_not_found_batch_number);
                        return ;
                    }
                    // Example: 10 available and 12 entered in stock units gives the over-quantity
                    // error; exactly 10 is accepted.
                    if (checkOverQuantity() && quantityInStockUnit > batchStock.available) {
                        failAddBatch(R.string.error_input_over_qty_batch);
                        return ;
                    }

                    if (line.useLocations()) {
                        String locationCode = header.locationCodeEditText.getText().toString();
                        Location loc = B1IO.in().getLocation(locationCode);
                        if (loc == null) {
                            failAddBatch(R.string.error_not_found_location);
                            return ;
                        }
                        B1IO.in().getBatchLocationStock(itemCode, bn, loc,
                                ls -> {
                                    if (ls == null) {
                                        failAddBatch(R.string.error_not_found_batch_location);
                                        return ;
                                    }
                                    if (checkOverQuantity() && quantityInStockUnit > ls.quantity) {
                                        failAddBatch(R.string.error_input_over_qty_location);
                                        return;
                                    }

                                    // A new Location is built from the found one so that item and
                                    // unit are set on the batch's own entry.
                                    Location batchLoc = new Location(loc);
                                    batchLoc.item = batch.item;
                                    batchLoc.unit = batch.unit;
                                    // In location mode the quantity is stored per location on the
                                    // line instead of as a batch quantity.
                                    line.setLocationQuantity(batchLoc, quantity);
                                    batch.locations.add(batchLoc);

                                    succeedAddBatch(afterAdd);
                                },
                                this::endTopButtonProgressDisplay);
                    } else {
                        setBatchQuantity(batch, quantity, batch.unit);
                        succeedAddBatch(afterAdd);
                    }
                },this::endTopButtonProgressDisplay);
    }

    private void tryAddNewBatch(Runnable afterAdd) {
        // The parsed date is assigned in the condition; null means blank or unreadable text, and
        // only non-empty text is reported as invalid unless the item requires a production date.
        if ((batch.productionDate = DF.parse(header.productionDateEditText)) == null) {
            if (header.productionDateEditText.length() > 0) {
                failAddBatch(R.string.error_input_production_date);
                return ;
            }

            // Production date is mandatory for items needing uniquified batch numbers.
            if (batch.item.needsUniquifiedBatchNumber()) {
                failAddBatch(R.string.error_input_production_date);
                return ;
            }
        }
        // Expiry date.
        if ((batch.expiryDate = DF.parse(header.expiryDateEditText)) == null) {
            if (header.expiryDateEditText.length() > 0) {
                failAddBatch(R.string.error_input_expiry_date);
                return ;
            }
            if (Options.opts.expiryMandatory) {
                failAddBatch(R.string.error_input_expiry_date);
                return ;
            }
        }

        // Business partner.
        batch.supplierCode = header.cheeseSupplierCodeEditText.getText().toString();
        // The supplier code is read even when its input is hidden, because it was prefilled from
        // the business partner.
        if (batch.item.needsUniquifiedBatchNumber() && Str.empty(batch.supplierCode)) {
            failAddBatch(R.string.error_input_business_partner);
            return ;
        }

        // Locations.
        if (line.useLocations()) {
            String locationCode = header.locationCodeEditText.getText().toString();
            Location loc = B1IO.in().getLocation(locationCode);
            if (loc == null) {
                failAddBatch(R.string.error_not_found_location);
                return ;
            }

            loc = new Location(loc);
            loc.item = batch.item;
            loc.unit = batch.unit;
            line.setLocationQuantity(loc, quantity);
            batch.locations.add(loc);

            succeedAddBatch(afterAdd);
        } else {
            setBatchQuantity(batch, quantity, batch.unit);
            succeedAddBatch(afterAdd);
        }
    }

    private void failAddBatch(int errorResourceId, Object... args) {
        // The header fields are not cleared, so the user can correct the input and try again.
        endTopButtonProgressDisplay(null);
        Alert.show(this, errorResourceId, args);
    }

    private void succeedAddBatch(Runnable afterAdd) {
        endTopButtonProgressDisplay(null);
        // The fields are cleared before the batch is merged; the batch object was already built
        // from them, and afterAdd may finish the screen.
        clearFieldsAndState();
        addBatch(batch, afterAdd);
    }

    protected void addBatch(Batch batch, Runnable afterAdd) {
        // Equality with a listed batch decides whether the entry is merged or appended.
        Batch other = Fn.find(getItems(), batch::equals);
        if (other != null) {
            if (line.useLocations()) {
                // In location mode a new entry carries exactly one location, the first one, which
                // tryAddExistingBatch or tryAddNewBatch added.
                Location loc = batch.locations.get(0), otherLoc = Fn.find(other.locations, loc::equals);
                if (otherLoc != null) {
                    // Both amounts are taken in the listed location's unit before adding, e.g. 5
                    // listed plus 3 new stores 8 on that location.
                    double oldQty = getLocationQuantity(otherLoc, otherLoc.unit),
                            addQty = getLocationQuantity(loc, otherLoc.unit);
                    line.setLocationQuantity(otherLoc, oldQty + addQty);
                } else {
                    other.locations.add(loc);
                }
            } else {
                // Without locations the new quantity is converted to the listed batch's unit and
                // added to it.
                double oldQty = line.getBatchQuantity(other), addQty = getBatchQuantity(batch, other.unit);
                setBatchQuantity(other, oldQty + addQty, other.unit);
            }

            refreshList();
        } else {
            addItem(batch);
        }
        // afterAdd runs after either the merge or the append, for example to finish the screen
        // after Done.
        Util.run(afterAdd);
    }

    @Override
    protected void addItem(Batch batch) {
        super.addItem(batch);

        // Every added or removed row marks the screen as having unsaved data.
        state.hasUnsavedData = true;
    }

    @Override
    protected void removeItem(int index) {
        super.removeItem(index);

        state.hasUnsavedData = true;
    }

    private void clearFieldsAndState() {
        header.batchNumberEditText.setText("");
        header.quantityEditText.setText("");
        // The CHEESE profile keeps the production date for the next entry; the other fields are
        // always cleared.
        if (Profile.prof != Profile.CHEESE) header.productionDateEditText.setText("");
        header.expiryDateEditText.setText("");

        if (useExistingBatches()) {
            // Don't show keyboard.
            hideKeyboard();
        } else {
            // With no open quantity focus always returns to the batch number; otherwise only while
            // quantity remains.
            if (openQuantity == -1 || getRemainingQuantity() > 0) {
                header.batchNumberEditText.requestFocus();
                showKeyboard();
            }
        }

        state.hasUnsavedData = true;
    }

    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }

    @Override
    protected void afterItemsChanged() {
        super.afterItemsChanged();

        updateRemainingQuantity();
        // Once the open quantity is fully covered the keyboard is hidden.
        if (openQuantity != -1 && getRemainingQuantity() <= 0) hideKeyboard();
    }

    private void updateRemainingQuantity() {
        if (openQuantity == -1) {
            header.remainingQuantityTextView.setVisibility(View.GONE);
        } else {
            double remainingQty = getRemainingQuantity();
            // The remainder is shown in the unit passed in, or the line's unit name when none was
            // given.
            String unit = this.unit != null ? this.unit.name : line.getUnitName();
            header.remainingQuantityTextView.setText(getString(R.string.line_batches_text_remaining_qty,
                    NF.format(remainingQty, unit)));
        }
    }

    protected double getRemainingQuantity() {
        // Each batch quantity is converted to this.unit before summing; example: open 10 with
        // batches of 4 and 3 leaves 3, and overshooting gives a negative result.
        return openQuantity - Fn.sum(getItems(), batch -> getBatchQuantity(batch, unit));
    }

    private double getBatchQuantity(Batch batch, Unit resultUnit) {
        return Unit.convert(line.getBatchQuantity(batch), batch.unit, resultUnit);
    }

    // Barcode.

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

    @Override
    public void handleRawTextBarcode(String text) {
        // Routing: a focused batch field takes the scan and moves to quantity; a focused location
        // field takes it and adds the entry when quantity and batch are filled; otherwise a scan
        // after a batch number fills the empty location and tries the add, else it becomes the
        // batch number.
        if (Str.empty(text)) return ;

        if (header.batchNumberEditText.isFocused()) {
            header.batchNumberEditText.setText(text);
            if (header.quantityEditText.length() == 0) {
                header.quantityEditText.requestFocus();
                showKeyboard();
            }
        } else if (header.locationCodeEditText.isFocused()) {
            header.locationCodeEditText.setText(text);
            if (header.quantityEditText.length() > 0 && header.batchNumberEditText.length() > 0) {
                tryAddBatch(null);
            }
        } else {
            if (header.batchNumberEditText.length() > 0 && header.locationCodeEditText.length() == 0) {
                header.locationCodeEditText.setText(text);
                tryAddBatch(null);
            } else {
                header.batchNumberEditText.setText(text);
            }
        }
    }

    @Override
    public void handleGS1(GS1 gs1) {
        String eanCode = gs1.getItemBarcode();
        // The item barcode is looked up only for items with a unit group, because the result is
        // used to select a unit and to fill the supplier code.
        if (eanCode != null && line.item.unitGroupId != -1) {
            B1IO.in().getBarcodes(eanCode, this::handleBarcodes, null);
        }

        double qty = gs1.getQuantity();
        // -1 from getQuantity means the scan carried no quantity.
        if (qty != -1) {
            header.quantityEditText.setText(NF.format(qty));
        }

        Date productionDate = gs1.getProductionDate();
        if (productionDate != null) header.productionDateEditText.setText(DF.format(productionDate));
        Date expiryDate = gs1.getExpiryDate();
        if (expiryDate != null) header.expiryDateEditText.setText(DF.format(expiryDate));

        String bn = gs1.getBatchNumber();
        // A batch number from the scan moves focus to quantity if it is still empty, the same as a
        // raw scan into the batch field.
        if (bn != null && bn.length() > 0) {
            header.batchNumberEditText.setText(bn);
            if (header.quantityEditText.length() == 0) {
                header.quantityEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    private void handleBarcodes(List<Barcode> barcodes) {
        if (barcodes.isEmpty()) return ;

        // Only the first matching barcode is used; its name fills the supplier code only when no
        // business partner was passed.
        Barcode barcode = barcodes.get(0);
        if (line.item.needsUniquifiedBatchNumber() && businessPartner == null) {
            header.cheeseSupplierCodeEditText.setText(barcode.name);
        }
        if (barcode.unit != null) {
            // The state is set along with the spinner so createNewListItem uses the barcode's
            // unit.
            state.selectedUnit = barcode.unit;
            header.unitSpinner.setSelectedItem(barcode.unit);
        }
    }

    @Override
    protected abstract Class<?> getListItemEditorActivityClass();

    @Override
    public void onClickBottomButton(View v) {
        // With both quantity and batch number filled the pending entry is added first, and the
        // screen finishes only if that succeeds; a failed add keeps it open.
        if (header.quantityEditText.length() > 0 && header.batchNumberEditText.length() > 0) {
            tryAddBatch(() -> super.onClickBottomButton(v));
        } else {
            super.onClickBottomButton(v);
        }
    }

    @Override
    protected void finishWithItems(List<Batch> items) {
        IntentEncoder intent = new IntentEncoder();
        // The whole list, including merged quantities and locations, goes back under
        // RESULT_BATCHES.
        intent.put(RESULT_BATCHES, items);

        setResult(RESULT_OK, intent.finish());
        finish();
    }

    /**
     * If batches must already exist. You cannot create a new batch from here.
     */
    protected abstract boolean useExistingBatches();

    @Override
    protected boolean canDeleteListItem(int index, Batch item) {
        return true;
    }

    /**
     * Values that must survive recreation; clickedBatchIndex stays -1 until a row's locations
     * screen is opened.
     */
    public static class State extends ListActivity.State<Batch> {
        Unit selectedUnit;
        Batch selectedBatch;
        Location selectedLocation;
        int clickedBatchIndex = -1;
    }

    /**
     * Header views; onCreate creates an instance and binds it to the header frame through init.
     */
    public static class HeaderViews extends ViewsDeclarator {
        TextView itemTextView;
        public EditText batchNumberEditText, quantityEditText;
        public TextInputLayout batchNumberInputLayout;
        Button batchNumberButton;
        public Spinner<Unit> unitSpinner;
        public TextView cheeseAllocBatchesTextView, remainingQuantityTextView;
        // Batch creation
        public ConstraintLayout batchDatesLayout;
        public TextInputLayout productionDateInputLayout, expiryDateInputLayout;
        public EditText productionDateEditText, expiryDateEditText;
        ImageButton productionDatePickerButton, expiryDatePickerButton;
        // Cheese
        TextInputLayout cheeseSupplierCodeInputLayout;
        EditText cheeseSupplierCodeEditText;
        // Locations
        ConstraintLayout locationCodeLayout;
        TextInputLayout locationCodeInputLayout;
        public EditText locationCodeEditText;
        public Button locationButton;
        // W2R
        public TextView palletTextView, placeTextView;
        public ViewGroup placeAndPalletLayout;
        public Button palletIncButton, placeIncButton, placeDecButton, palletDecButton;

        protected HeaderViews() {}
    }

    public static class LineViews extends ViewsDeclarator {
        TextView batchNumberTextView, quantityTextView, productionDateTextView, expiryDateTextView,
                attr1TextView, attr2TextView, locationInfoTextView;
        public TextView detailsTextView;

        protected LineViews() {}
    }

}
