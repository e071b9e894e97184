/*
 * Collects the quantity, batch, serial numbers, warehouse and bin locations for one document line,
 * checks them, and hands the changed line back to the caller as the activity result. onCreate
 * builds the views, and initializeLayout shows or hides field groups based on whether the line
 * uses batches, serials or locations, the active Profile and the Options. While that happens,
 * asynchronous B1IO requests fill the unit and warehouse spinners and the stock read-outs.
 * onFirstCreate copies the line and any prefilled values from the launching intent. Scanned GS1 or
 * raw barcodes and the results of the batch, serial and location pickers all feed the same edit
 * texts. tryFinish checks the input in a fixed order and picks one finish path; each path ends in
 * succeedFinish, which returns the line, or failFinish, which re-enables the buttons.
 */
package de.cyletix.wms.ui.generic;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.acre.AcreDamageType;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchOrSerialMethod;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.por.AcreShortCode;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.itm.SerialsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.DatePicker;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic over the concrete line type L. State<L> holds the line being edited and the serials
 * added on this screen; the other fields are working values for this screen only. Subclasses must
 * implement useExistingItems and getTransactionType. They may override the boolean hooks at the
 * end to switch on unit price input, transfer mode, stock info or the Acre spinners.
 */
public abstract class QuantityInputActivity<L extends Line<?>> extends BaseActivity<QuantityInputActivity.State<L>> {

    /**
     * Keys for intent extras. Callers put values under these names; initialize and onFirstCreate
     * read them back. For OPEN_QUANTITY and QUANTITY, a missing value is read as -1.
     */
    public static final String
            CAN_CHANGE_WAREHOUSE = "can change warehouse",
            ADD_DEST_LOCATION = "add dest location",
            QUANTITY = "quantity",
            SERIAL_NUMBER = "serial number",
            BATCH_NUMBER = "batch number",
            PRODUCTION_DATE = "production date",
            EXPIRY_DATE = "expiry date",
            LOCATION_CODE = "location code",
            OPEN_QUANTITY = "open quantity",
            CHEESE_SUPPLIER_CODE = "cheese supplier code",
            LINE = "line",
            BASELINE ="baseline",
            FILM_MNF_NUMBER = "film mnf number",
            FILM_WIDTH = "film width",
            FILM_LENGTH = "film length",
            FILM_HEIGHT = "film height",
            FILM_DETAILS = "film details";

    /**
     * Request codes from genInt, held per instance. onActivityResult compares against them to tell
     * which picker (batch, serial, source location or destination location) sent a result back.
     */
    private final int REQUEST_BATCH = genInt(),
            REQUEST_SERIAL = genInt(),
            REQUEST_LOCATION = genInt(),
            REQUEST_DEST_LOCATION = genInt();
    /**
     * In handleWarehouses, the Coating profile compares this code with Warehouse.code to preselect
     * the target warehouse of a transfer.
     */
    private static final String CoatingBinWarehouse = "03";

    protected Views views;
    private boolean canChangeWarehouse;
    protected boolean addDestLocation;
    /**
     * The warehouse and target warehouse last handled by afterChangeWarehouse and
     * afterChangeToWarehouse. They are compared by reference, so choosing the same object again
     * does not re-run location setup or overwrite a location code the user already typed.
     */
    private Warehouse lastSelectedWarehouse, lastSelectedToWarehouse;
    /**
     * batchNumber, location and destLocation are set while tryFinish checks the input. The finish
     * paths read them afterwards, so they only hold meaningful values once those checks have
     * passed.
     */
    private String batchNumber;
    private Location location, destLocation;
    /**
     * The default bin of each warehouse, taken from the warehouse stock result.
     * afterChangeWarehouse and afterChangeToWarehouse read it when default-bin auto-selection
     * applies. A warehouse with no entry gives null, which clears the location field.
     */
    private final Map<Warehouse, Location> defaultLocations = new HashMap<>();
    private Drawable itemImagePlaceholder;
    /**
     * Handle of the pending barcode lookup started by handleGS1, kept so that a newer scan can
     * cancel the older request before starting its own.
     */
    private AsyncHandle<List<Barcode>> barcodeAsyncHandle;
    /**
     * Number of serial lookups still running. The serial progress bar starts when the count goes
     * from 0 to 1 and stops when it goes back to 0, so overlapping scans share one progress state.
     */
    private int serialQueryCount;
    /**
     * Remaining quantity in the line's unit. -1 means unknown: the remaining-quantity text is
     * hidden and the noOverQuantity check in tryFinish is skipped.
     */
    protected double openQuantity;
    /**
     * quantity is the parsed input in the line's unit. qtyInStockUnit is the same amount after
     * line.toStockQuantity, and it is what the stock comparisons in the finish paths use.
     */
    private double quantity, qtyInStockUnit;

    /**
     * initializeLayout only uses it when it carries a baseLine of its own. In that case the item
     * name and unit shown come from that deeper line.
     */
    protected L baseLine = null; // Set when both the line and its base line are needed

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    /**
     * Chooses the field that gets focus first. The serial field wins whenever it is shown.
     * Otherwise the quantity field is chosen, unless scanToAddQuantity is set, in which case null
     * is returned because the quantity is meant to grow by scanning.
     */
    @Override
    protected EditText firstActiveEditText() {
        if (views.serialNumberEditText.isShown()) {
            return views.serialNumberEditText;
        } else {
            return Options.opts.scanToAddQuantity ? null : views.quantityEditText;
        }
    }

    /**
     * The layout must be set before Views.init binds to it, and the edit texts are registered
     * before initialize runs, because initialize reads and changes those views straight away.
     */
    @Override
    protected void onCreate(IntentDecoder intent) {
        super.onCreate(intent);
        setContentView(R.layout.activity_quantity_input);

        itemImagePlaceholder = ContextCompat.getDrawable(this, R.drawable.image_load_error);

        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        initialize(intent);
    }

    /**
     * Reads the screen flags and the line from the intent, then lays out the screen for that line.
     * openQuantity defaults to -1 when the caller gives no remaining quantity.
     */
    protected void initialize(IntentDecoder intent) {
        canChangeWarehouse = intent.getBoolean(CAN_CHANGE_WAREHOUSE, false);
        addDestLocation = intent.getBoolean(ADD_DEST_LOCATION, false);
        openQuantity = intent.getDouble(OPEN_QUANTITY, -1);

        L line = intent.getModel(LINE);
        baseLine = intent.getModel(BASELINE); // Only used when both the line and its base line are needed

        initializeLayout(line);
    }

    /**
     * Decides which field groups are visible and starts the asynchronous loads: units, warehouse
     * stock, discard reasons, Acre rules and damage types, and the item image. Later blocks
     * deliberately override visibility set by earlier ones. The destination-location, Film,
     * Coating and discard settings come after the batch and serial branches, so the order of the
     * blocks matters.
     */
    protected void initializeLayout(L line) {
        if (addDestLocation) {
            setTitle(R.string.quantity_input_title_dest_location);
        }
        // Set after the destination title, so a discarded line keeps the discard title even when a
        // destination location is being added.
        if (line.discarded) {
            setTitle(R.string.quantity_input_title_discard);
        }

        // Base line passed from a downstream document
        if (baseLine != null && baseLine.baseLine != null) {
            // The item code still comes from the line itself; only the displayed name and the unit
            // of the remaining quantity come from the deeper base line.
            views.itemTextView.setText(getString(R.string.quantity_input_text_item, line.item.code, baseLine.baseLine.itemName));
            String s = NF.format(openQuantity, baseLine.getUnitName());
            views.openQuantityTextView.setText(getString(R.string.quantity_input_text_remaining_quantity, s));
        } else {
            views.itemTextView.setText(getString(R.string.quantity_input_text_item, line.item.code, line.itemDisplayName()));
            // -1 is the "no remaining quantity given" marker, so the text is hidden rather than
            // showing -1.
            if (openQuantity == -1) {
                views.openQuantityTextView.setVisibility(View.GONE);
            } else {
                String s = NF.format(openQuantity, line.getUnitName());
                views.openQuantityTextView.setText(getString(R.string.quantity_input_text_remaining_quantity, s));
            }
        }

        // Fake batches also show the batch field. tryFinish only requires a batch number for real
        // batches.
        if (line.useBatches() || line.useFakeBatches()) {
            views.batchNumberLayout.setVisibility(View.VISIBLE);

            // Cheese: the key listener limits typing to the listed characters. Leaving the field
            // calls readExpiryFromBatchNumber, which can fill the expiry date from the typed batch
            // number.
            if (Profile.prof == Profile.CHEESE) {
                views.batchNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                views.batchNumberEditText.setKeyListener(DigitsKeyListener.getInstance("01234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-/._ "));

                views.batchNumberEditText.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus) {
                        readExpiryFromBatchNumber();
                    }
                });
            }
            // Acre always gets the batch picker button, whether or not existing items are used.
            if (Profile.prof == Profile.ACRE) {
                views.batchNumberButton.setVisibility(View.VISIBLE);
            }

            // When existing stock is consumed, batches are picked from stock. Otherwise a new
            // batch is being entered, so dates, attributes and details are offered, depending on
            // the options.
            if (useExistingItems()) {
                views.batchNumberButton.setVisibility(View.VISIBLE);
            } else {
                if (!Options.opts.batchDatesHidden) {
                    views.batchDatesLayout.setVisibility(View.VISIBLE);
                }
                if(Options.opts.batchDetailsEnabled) {
                    views.batchAttr1InputLayout.setVisibility(View.VISIBLE);
                    views.batchAttr2InputLayout.setVisibility(View.VISIBLE);
                    views.batchDetailsInputLayout.setVisibility(View.VISIBLE);
                }
                // These items need a supplier code. tryFinishWithNewBatch also requires a
                // production date and the supplier code for them.
                if (line.item.needsUniquifiedBatchNumber()) {
                    views.cheeseSupplierCodeInputLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if (line.useSerials()) {
            // Serial lines have no free quantity: the count comes from the number of added
            // serials, shown through afterSerialsChanged.
            views.quantityLayout.setVisibility(View.GONE);
            views.serialsLayout.setVisibility(View.VISIBLE);

            if (useExistingItems()) {
                views.searchSerialButton.setVisibility(View.VISIBLE);
            } else {
                if (Options.opts.serialDetailsEnabled){
                    views.manufacturerNumberInputLayout.setVisibility(View.VISIBLE);
                    views.lotNumberInputLayout.setVisibility(View.VISIBLE);
                    views.serialDetailsInputLayout.setVisibility(View.VISIBLE);
                }
                // Film: prefills the serial prefix from the options, hides the lot number, and
                // shows the width, length and height fields.
                if (Profile.prof == Profile.FILM) {
                    views.serialNumberEditText.setText(Options.opts.getSerialPrefix());
                    views.lotNumberInputLayout.setVisibility(View.GONE);
                    views.serialFilmWidthInputLayout.setVisibility(View.VISIBLE);
                    views.serialFilmLengthInputLayout.setVisibility(View.VISIBLE);
                    views.serialFilmHeightInputLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // When the line already has a non-zero unit price, the field shows it and is locked.
        // Otherwise tryFinish refuses to finish with a zero price.
        if (unitPriceInputEnabled(line)) {
            views.unitPriceInputLayout.setVisibility(View.VISIBLE);
            String currencySymbol = RuntimeStorage.get().getCurrencySymbol();
            views.unitPriceInputLayout.setHint("Unit Price (" + currencySymbol + ")");
            if(line.unitPrice != 0) {
                views.unitPriceEditText.setText(NF.formatPrice(line.unitPrice));
                views.unitPriceEditText.setEnabled(false);
            }
        } else {
            views.unitPriceInputLayout.setVisibility(View.GONE);
        }

        // The unit spinner starts disabled, with a dummy entry that shows the line's unit name. It
        // only becomes selectable once the unit list arrives; with unitGroupId -1 no list is
        // loaded and it stays disabled.
        views.unitSpinner.setStringifier(UnitBaseData::displayString);
        views.unitSpinner.setDummy(Unit.dummy(line.getUnitName()));
        views.unitSpinner.setEnabled(false);
        if (line.item.unitGroupId != -1) {
            showProgressDialog();
            B1IO.in().getUnits(line.item, line.unitFilter(), units -> {
                dismissProgressDialog();

                views.unitSpinner.setEnabled(true);
                views.unitSpinner.setItems(units, line.unit);
                // Keep the line's unit in sync with the selection
                views.unitSpinner.setOnItemSelectedListener(unit -> {
                    // For serial lines the remaining count depends on the selected unit, so it is
                    // recalculated after each unit change.
                    state.line.setUnit(unit);
                    if (state.line.useSerials()) {
                        afterSerialsChanged();
                    }
                });
            }, this::dismissProgressDialog);
        }

        // The spinners show the line's warehouse, or else the item's default warehouse, until
        // handleWarehouses fills in the real list. The target-warehouse dummy falls back to the
        // same value.
        Warehouse warehouseToDefault = line.warehouse != null ? line.warehouse : line.item.defaultWarehouse;
        views.warehouseSpinner.setStringifier(Warehouse::displayString);
        views.warehouseSpinner.setDummy(warehouseToDefault);
        views.warehouseSpinner.setEnabled(false);
        if (isTransferModule()) {
            views.toWarehouseTextView.setVisibility(View.VISIBLE);
            views.toWarehouseSpinner.setVisibility(View.VISIBLE);
            views.toWarehouseSpinner.setStringifier(Warehouse::displayString);
            views.toWarehouseSpinner.setDummy(Util.ifNull(line.warehouseTo, warehouseToDefault));
            views.toWarehouseSpinner.setEnabled(false);
        }

        showProgressDialog();

        // The warehouse stock result drives handleWarehouseStock, which fills the stock rows, the
        // default-bin map and both warehouse spinners.
        B1IO.in().getWarehouseStock(line.item.code, warehouseStocks -> {
            dismissProgressDialog();
            handleWarehouseStock(warehouseStocks);
        }, this::dismissProgressDialog);

        // Only the controls are hidden. handleWarehouses still runs when the stock arrives, so the
        // line's warehouse and location setup are still decided.
        if (!canChangeWarehouse) {
            views.warehouseTextView.setVisibility(View.GONE);
            views.warehouseSpinner.setVisibility(View.GONE);
            views.warehouseProgressBar.setVisibility(View.GONE);

            views.toWarehouseTextView.setVisibility(View.GONE);
            views.toWarehouseSpinner.setVisibility(View.GONE);
        }

        // When adding a destination location, the batch must already be on the line. The picker
        // button is shown and the fields for a new batch or serial are hidden.
        if (addDestLocation) {
            if (line.useBatches()) {
                views.batchNumberButton.setVisibility(View.VISIBLE);
                views.batchDatesLayout.setVisibility(View.GONE);
                views.batchAttr1InputLayout.setVisibility(View.GONE);
                views.batchAttr2InputLayout.setVisibility(View.GONE);
                views.batchDetailsInputLayout.setVisibility(View.GONE);
            } else if (line.useSerials()) {
                views.manufacturerNumberInputLayout.setVisibility(View.GONE);
                views.lotNumberInputLayout.setVisibility(View.GONE);
                views.serialDetailsInputLayout.setVisibility(View.GONE);
            }
        }

        // Film transfer lines always show serial details and dimensions, undoing the hiding above
        // for destination mode.
        if(Profile.prof == Profile.FILM && line instanceof WtrLine){
            views.serialDetailsInputLayout.setVisibility(View.VISIBLE);
            views.serialFilmWidthInputLayout.setVisibility(View.VISIBLE);
            views.serialFilmLengthInputLayout.setVisibility(View.VISIBLE);
            views.serialFilmHeightInputLayout.setVisibility(View.VISIBLE);
        }

        // The list is loaded in the background; handleDiscardReasons puts a placeholder in front
        // that tryFinish refuses to accept.
        if (discardReasonSpinnerEnabled(line)) {
            views.discardReasonTextView.setVisibility(View.VISIBLE);
            views.discardReasonSpinner.setVisibility(View.VISIBLE);

            showProgressDialog();
            B1IO.in().getPpcDiscardReasons(discardReasons -> {
                dismissProgressDialog();
                handleDiscardReasons(discardReasons);
            }, this::dismissProgressDialog);
        }

        // Production/expiry date pickers for new batches
        if(line.useBatches() && !useExistingItems()) {
            views.productionDatePickerButton.setOnClickListener(v -> DatePicker.showFor(this, views.productionDateEditText));
            views.expiryDatePickerButton.setOnClickListener(v -> DatePicker.showFor(this, views.expiryDateEditText));
        }
        // Coating does not use batch dates
        if(Profile.prof == Profile.COATING) {
            // Runs after the batch branch, so for Coating the date fields stay hidden even when a
            // new batch is entered.
            views.batchDatesLayout.setVisibility(View.GONE);
        }

        // Acre specific initializations
        if (Profile.prof == Profile.ACRE && acreCostCentersEnabled()) {
            views.acreCostCodeDeptTextView.setVisibility(View.VISIBLE);
            views.acreCostCodeDeptSpinner.setVisibility(View.VISIBLE);

            views.acreCostCodeLocTextView.setVisibility(View.VISIBLE);
            views.acreCostCodeLocSpinner.setVisibility(View.VISIBLE);

            views.acreCostCodeDeptSpinner.setOnItemSelectedListener(acreCostCodeDept -> state.line.acreCostCodeDept = acreCostCodeDept);
            views.acreCostCodeLocSpinner.setOnItemSelectedListener(acreCostCodeLoc -> state.line.acreCostCodeLoc = acreCostCodeLoc);

            showProgressDialog();
            B1IO.in().getDistributionRules(2, (rules) -> {
                dismissProgressDialog();
                views.acreCostCodeDeptSpinner.setItems(rules, line.acreCostCodeDept);
            }, this::dismissProgressDialog);

            showProgressDialog();
            B1IO.in().getDistributionRules(3, (rules) -> {
                dismissProgressDialog();
                views.acreCostCodeLocSpinner.setItems(rules, line.acreCostCodeLoc);
            }, this::dismissProgressDialog);
        }
        if (Profile.prof == Profile.ACRE && acreDamageTypesEnabled()) {
            views.acreDamageTypeTextView.setVisibility(View.VISIBLE);
            views.acreDamageTypeSpinner.setVisibility(View.VISIBLE);

            // The spinner shows each damage type's name, but the line stores only its code. No
            // initial selection is passed.
            views.acreDamageTypeSpinner.setStringifier(damageType -> damageType.name);
            views.acreDamageTypeSpinner.setOnItemSelectedListener(type -> state.line.acreDamageType = type.code);

            showProgressDialog();
            B1IO.in().getAcreDamageTypes(list -> {
                dismissProgressDialog();
                views.acreDamageTypeSpinner.setItems(list, null);
            }, this::dismissProgressDialog);
        }

        // Three cases. If the item has a picture, the thumbnail loads in the background; a failed
        // load shows the placeholder, and tapping the image opens the full one. If there is no
        // picture, only the user text is shown, and the block is hidden when that text is empty.
        // If images are switched off, the block is always hidden.
        if(Options.opts.showItemImages && line.item.itemPicture != null) {
            views.itemImageLayout.setVisibility(View.VISIBLE);
            views.userTextTextView.setVisibility(View.VISIBLE);
            views.userTextTextView.setText(line.item.userText);

            B1IO.in().getItemImageThumbnail(
                    line.item.code,
                    bitmapDrawable -> {
                        views.itemImageView.setVisibility(View.VISIBLE);
                        views.itemImageView.setImageDrawable(bitmapDrawable);
                        views.itemImageView.setOnClickListener(v -> showItemImage(line.item.code));
                    },
                    e -> {
                        views.itemImageView.setVisibility(View.VISIBLE);
                        views.itemImageView.setImageDrawable(itemImagePlaceholder);
                    }
            );
        } else if(Options.opts.showItemImages) {
            views.itemImageView.setVisibility(View.GONE);
            if(line.item.userText == null || line.item.userText.isEmpty()) {
                views.itemImageLayout.setVisibility(View.GONE);
                views.userTextTextView.setVisibility(View.GONE);
            } else {
                views.itemImageLayout.setVisibility(View.VISIBLE);
                views.userTextTextView.setVisibility(View.VISIBLE);
                views.userTextTextView.setText(line.item.userText);
            }
        } else {
            views.itemImageLayout.setVisibility(View.GONE);
            views.itemImageView.setVisibility(View.GONE);
            views.userTextTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the full image to a file and shows it in a full-screen dialog. A null file just
     * closes the progress dialog, with no message.
     */
    private void showItemImage(String itemCode) {
        showProgressDialog();
        B1IO.in().getItemImageOnDisk(itemCode, (file) -> {
            dismissProgressDialog();
            if(file == null) {
                return;
            }
            ImageView view = new ImageView(this);
            view.setImageDrawable(BitmapDrawable.createFromPath(file.getAbsolutePath()));

            final Dialog builder = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
            builder.setContentView(view);
            builder.show();
        }, this::dismissProgressDialog);
    }

    /**
     * Hook, off by default. When it returns true, the price field is shown in initializeLayout and
     * a non-zero price is required in tryFinish.
     */
    protected boolean unitPriceInputEnabled(L line) { return false; }

    /**
     * The discard reason is asked for only when the module check passes and the line is marked as
     * discarded.
     */
    protected boolean discardReasonSpinnerEnabled(L line) {
        return de.cyletix.wms.models.settings.Module.hasPpc() && line.discarded;
    }

    /**
     * The order matters: the stock rows are drawn first, then the default-bin map is filled, and
     * only then are the spinners set. Setting the spinners triggers afterChangeWarehouse, which
     * reads the map.
     */
    protected void handleWarehouseStock(List<WarehouseStock> warehouseStocks) {
        displayWarehouseStock(warehouseStocks);

        for (WarehouseStock ws : warehouseStocks) {
            defaultLocations.put(ws.warehouse, ws.defaultLocation);
        }

        handleWarehousesInternal(Fn.map(warehouseStocks, ws -> ws.warehouse));
    }

    /**
     * Keeps the line's current warehouse selectable even when the stock result has no entry for
     * it, by appending it to the list.
     */
    private void handleWarehousesInternal(List<Warehouse> warehouses) {
        if (state.line.warehouse != null) {
            boolean oldWarehouseStillExists = warehouses.contains(state.line.warehouse);
            if (!oldWarehouseStillExists) {
                warehouses.add(state.line.warehouse);
            }
        }
        handleWarehouses(warehouses);
    }

    /**
     * The warehouse is chosen in this order: the line's own warehouse, then the warehouse in the
     * options, then the item's default. The last two are also written into the line. For example,
     * a line with no warehouse and an options warehouse code set takes
     * Options.opts.getWarehouse().
     */
    protected void handleWarehouses(List<Warehouse> warehouses) {
        Warehouse selectedWarehouse;
        if (state.line.warehouse != null) {
            selectedWarehouse = state.line.warehouse;
        } else if (Str.nonempty(Options.opts.warehouseCode)) {
            selectedWarehouse = Options.opts.getWarehouse();
            state.line.warehouse = selectedWarehouse;
        } else {
            selectedWarehouse = state.line.item.defaultWarehouse;
            state.line.warehouse = selectedWarehouse;
        }

        views.warehouseProgressBar.setVisibility(View.GONE);
        views.warehouseSpinner.setEnabled(true);
        views.warehouseSpinner.setItems(warehouses, selectedWarehouse);
        views.warehouseSpinner.setOnItemSelectedListener(warehouse -> {
            state.line.warehouse = warehouse;
            afterChangeWarehouse();
        });

        if (isTransferModule()) {
            Warehouse selectedToWarehouse;
            if (Profile.prof == Profile.COATING) {
                // Coating preselects the warehouse with the fixed code. If that warehouse is not
                // in the list, the result is null.
                selectedToWarehouse = Fn.find(warehouses, w -> w.code.equals(CoatingBinWarehouse));
            } else {
                selectedToWarehouse = state.line.warehouseTo != null ?
                        state.line.warehouseTo :
                        views.warehouseSpinner.getSelectedItem(); // Default to same warehouse selected in the warehouseSpinner
            }

            views.toWarehouseSpinner.setEnabled(true);
            views.toWarehouseSpinner.setItems(warehouses, selectedToWarehouse);
            views.toWarehouseSpinner.setOnItemSelectedListener(warehouse -> {
                state.line.warehouseTo = warehouse;
                afterChangeToWarehouse();
            });
        }

        // Runs the location setup for the initial selection. If a spinner listener already handled
        // the same warehouse, the reference guard makes this call do nothing.
        afterChangeWarehouse();
        if (isTransferModule()) {
            afterChangeToWarehouse();
        }
    }

    /**
     * The placeholder goes in at index 0, so the real reasons start at position 1.
     * discardReasonNeeded then rejects position 0 in tryFinish.
     */
    private void handleDiscardReasons(List<String> reasons) {
        List<String> spinnerItems = new ArrayList<>(reasons.size() + 1);
        spinnerItems.add(getString(R.string.quantity_input_spinner_please_select));
        spinnerItems.addAll(reasons);

        views.discardReasonSpinner.setItems(spinnerItems, null);
        views.discardReasonSpinner.setOnItemSelectedListener(reason -> {
            state.line.discardReason = reason;
        });
    }

    /**
     * Adds one row per warehouse with a non-zero on-hand quantity, then requests location stock to
     * add rows per bin. Nothing is shown, and location stock is not requested, when the subclass
     * turns off stock info.
     */
    private void displayWarehouseStock(List<WarehouseStock> warehouseStocks) {
        if (!shouldDisplayStockInfo()) {
            return;
        }

        for (WarehouseStock ws : warehouseStocks) {
            if (ws.onHand == 0) {
                continue;
            }

            views.stockInfoTextView.setVisibility(View.VISIBLE);
            View subView = View.inflate(this, R.layout.part_quantity_input_stock_info, null);
            StockInfoViews v = new StockInfoViews().init(subView);
            v.locationTextView.setText(ws.warehouse.displayString());
            String s = NF.format(ws.onHand, getStockUnitName());
            v.quantityTextView.setText(getString(R.string.quantity_input_text_warehouse_stock, s));
            views.rootLinearLayout.addView(subView);
        }

        showProgressDialog();
        B1IO.in().getLocationStock(state.line.item.code, locationStocks -> {
            dismissProgressDialog();
            displayLocationStock(locationStocks);
        }, this::dismissProgressDialog);
    }

    /**
     * Skips entries without a location or with zero quantity. If none are left, the stock header
     * is hidden, even if warehouse rows were added before.
     */
    private void displayLocationStock(List<LocationStock> locationStocks) {
        List<LocationStock> stocks = Fn.filter(locationStocks, loc ->
                loc.location != null && loc.quantity != 0
        );
        if (stocks.isEmpty()) {
            views.stockInfoTextView.setVisibility(View.GONE);
            return;
        }
        views.stockInfoTextView.setVisibility(View.VISIBLE);
        for (LocationStock ls : stocks) {
            View subView = View.inflate(this, R.layout.part_quantity_input_stock_info, null);
            StockInfoViews v = new StockInfoViews().init(subView);
            v.locationTextView.setText(ls.location.code);
            v.quantityTextView.setText(NF.format(ls.quantity, getStockUnitName()));
            views.rootLinearLayout.addView(subView);
        }
    }

    /**
     * Prefers the name of the stock unit object and falls back to the item's plain stock unit name
     * when that object is missing.
     */
    private String getStockUnitName() {
        if (state.line.item.unitStock != null) {
            return state.line.item.unitStock.name;
        } else {
            return state.line.item.unitNameStock;
        }
    }

    /**
     * Runs on first creation only. It puts the line into state and applies the values the caller
     * prefilled. Quantities and dates go into the edit texts, so tryFinish checks them the same
     * way as typed input.
     */
    @Override
    protected void onFirstCreate(IntentDecoder intent) {
        super.onFirstCreate(intent);

        state.line = intent.getModel(LINE);

        double quantity = intent.getDouble(QUANTITY, -1);
        String serialNumber = intent.getString(SERIAL_NUMBER);
        String batchNumber = intent.getString(BATCH_NUMBER);
        Date productionDate = intent.getDate(PRODUCTION_DATE);
        Date expiryDate = intent.getDate(EXPIRY_DATE);
        String cheeseSupplierCode = intent.getString(CHEESE_SUPPLIER_CODE);
        String locationCode = intent.getString(LOCATION_CODE);
        String filmMnfNumber = intent.getString(FILM_MNF_NUMBER);
        String filmWidth = intent.getString(FILM_WIDTH);
        String filmLength = intent.getString(FILM_LENGTH);
        String filmHeight = intent.getString(FILM_HEIGHT);
        String filmDetails = intent.getString(FILM_DETAILS);

        // For serial lines, Film transfers and Film new items only fill the fields so the user can
        // review them. Every other case checks and adds the serial straight away, passing the
        // prefilled batch number as the lot number.
        if (state.line.useSerials()) {
            if (Str.nonempty(serialNumber)) {
                if (Profile.prof == Profile.FILM) {
                    if (state.line instanceof WtrLine || !useExistingItems()) {
                        views.serialNumberEditText.setText(serialNumber);
                        views.manufacturerNumberEditText.setText(filmMnfNumber);
                        views.serialDetailsEditText.setText(filmDetails);
                        views.serialFilmWidthEditText.setText(filmWidth);
                        views.serialFilmLengthEditText.setText(filmLength);
                        views.serialFilmHeightEditText.setText(filmHeight);
                    } else {
                        tryAddSerialNumber(serialNumber, batchNumber);
                    }
                } else {
                    tryAddSerialNumber(serialNumber, batchNumber);
                }
            }
        } else {
            // With scan-to-add, a missing or non-positive quantity starts at 1. Otherwise only a
            // positive prefilled quantity is written; -1 or 0 leaves the field empty.
            if (Options.opts.scanToAddQuantity) {
                if(quantity <= 0) {
                    setQuantity(1.0);
                } else {
                    setQuantity(quantity);
                }
            } else if (quantity > 0) {
                setQuantity(quantity);
            }

            if (state.line.useBatches()) {
                if (Str.nonempty(batchNumber)) {
                    views.batchNumberEditText.setText(batchNumber);
                }
                if (productionDate != null) {
                    views.productionDateEditText.setText(DF.format(productionDate));
                }
                if (expiryDate != null) {
                    views.expiryDateEditText.setText(DF.format(expiryDate));
                }
                if (cheeseSupplierCode != null) {
                    // A supplier code given by the caller is locked so it cannot be edited.
                    views.cheeseSupplierCodeEditText.setText(cheeseSupplierCode);
                    views.cheeseSupplierCodeEditText.setFocusable(false);
                }
            }
        }

        if (Str.nonempty(locationCode)) {
            views.locationCodeEditText.setText(locationCode);
        }

        if (addDestLocation) {
            // Prefills the amount not yet placed in destination bins.
            autoFillDestLocationQuantity();
        }
    }

    /**
     * Only one batch, or a plain line without batches or serials, can be prefilled. The remaining
     * amount is the assigned quantity minus what is already in destination locations, all in the
     * line's unit. For example, 10 assigned, with 4 and 3 already placed, gives 3. Nothing is
     * written when the result is zero or less.
     */
    private void autoFillDestLocationQuantity() {
        if (state.line.useBatches() && state.line.batches.size() == 1) {
            Batch batch = state.line.batches.get(0);
            views.batchNumberEditText.setText(batch.batchNumber);

            double fromQty = Unit.convert(batch.getAssignedQuantity(), batch.unit, state.line.unit);
            for (Location loc : batch.locationsTo) {
                fromQty -= Unit.convert(loc.assignedQuantity, loc.unit, state.line.unit);
            }
            if (fromQty > 0) {
                setQuantity(fromQty);
            }
        }

        if (!state.line.useBatches() && !state.line.useSerials()) {
            // getQuantity is already in the line's unit, so only the destination entries need
            // converting.
            double fromQty = state.line.getQuantity();
            for (Location loc : state.line.locationsTo) {
                fromQty -= Unit.convert(loc.assignedQuantity, loc.unit, state.line.unit);
            }
            if (fromQty > 0) {
                setQuantity(fromQty);
            }
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Refresh the serial list and remaining quantity
        if (state.line.useSerials()) {
            // Also replaces the remaining-quantity text set in initializeLayout with the remaining
            // serial count.
            afterSerialsChanged();
        }
    }

    /**
     * Does nothing when the same warehouse object is selected again. Existing-stock serial lines
     * get no location field here, because their location comes with the chosen serial. In
     * destination mode the field is always shown. The default bin is filled in when the option is
     * set, and always for Boxen; then the preferred location is requested.
     */
    protected void afterChangeWarehouse() {
        Warehouse warehouse = state.line.warehouse;
        if (warehouse == lastSelectedWarehouse) {
            return;
        }
        lastSelectedWarehouse = warehouse;

        boolean locationPickerPreselected = useExistingItems() && state.line.useSerials();
        if ((state.line.useLocations() && !locationPickerPreselected) || addDestLocation) {
            views.locationLayout.setVisibility(View.VISIBLE);

            if (Options.opts.autoSelectDefaultBin || Profile.prof == Profile.BOXEN) {
                // For Boxen, always auto select default bin
                Location defaultLocation = defaultLocations.get(warehouse);
                views.locationCodeEditText.setText(defaultLocation == null ? null : defaultLocation.code);
            }

            getPreferredItemLocation(warehouse);
        } else {
            views.locationLayout.setVisibility(View.GONE);
            views.locationHintTextView.setVisibility(View.GONE);
        }
    }

    /**
     * In destination mode the source location field holds the destination bin, so the target
     * warehouse's default bin goes into locationCodeEditText rather than the destination field.
     */
    protected void afterChangeToWarehouse() {
        Warehouse warehouseTo = state.line.warehouseTo;

        if (warehouseTo == lastSelectedToWarehouse) {
            return;
        }
        lastSelectedToWarehouse = warehouseTo;

        if (state.line.useLocationsTo()) {
            views.destLocationLayout.setVisibility(View.VISIBLE);
        } else {
            views.destLocationLayout.setVisibility(View.GONE);
        }

        if (addDestLocation && Options.opts.autoSelectDefaultBin) {
            Location defaultLocation = defaultLocations.get(warehouseTo);
            views.locationCodeEditText.setText(defaultLocation == null ? null : defaultLocation.code);
        }
    }

    /**
     * The preferred location arrives in the background and is handled by
     * handlePreferredItemLocation.
     */
    protected void getPreferredItemLocation(Warehouse warehouse) {
        showProgressDialog();
        B1IO.in().getPreferredItemLocation(state.line.item.code, warehouse, (loc) -> {
             dismissProgressDialog();
             handlePreferredItemLocation(loc);
        }, this::dismissProgressDialog);
    }

    /**
     * Returns early when views is not set. The hint shows the preferred location's code, or "--"
     * when there is none. With autoSelectCurrentBin the shown text also goes into the location
     * field, replacing any default bin filled in before.
     */
    protected void handlePreferredItemLocation(Location location) {
        if (views == null) {
            return;
        }

        views.locationHintTextView.setVisibility(View.VISIBLE);

        String locationCode = location != null ? location.code : "--";
        views.locationHintTextView.setText(
                getString(R.string.quantity_input_text_last_location, locationCode));

        if (Options.opts.autoSelectCurrentBin) {
            views.locationCodeEditText.setText(locationCode);
        }
    }

    /**
     * In destination mode the picker only gets the line's own batches, with their assigned stock
     * quantities. Otherwise it is limited to the typed bin; the bin is looked up synchronously,
     * and an unknown code shows an alert instead of opening the picker.
     */
    public void onClickBatchNumberButton(View view) {
        IntentEncoder intent = new IntentEncoder(this, BatchesActivity.class)
                .put("item", state.line.item)
                .put("warehouse", state.line.warehouse);

        if (addDestLocation) {
            List<BatchStock> batchStocks = Fn.map(state.line.batches, b ->
                    new BatchStock(b, b.warehouse, b.getAssignedStockQuantity(), 0)
            );
            intent.put("batches", batchStocks);
            startActivityForResult(intent.finish(), REQUEST_BATCH);
        } else {
            String locationCode = views.locationCodeEditText.getText().toString();
            if (Str.empty(locationCode)) {
                startActivityForResult(intent.finish(), REQUEST_BATCH);
            } else {
                Location location = B1IO.in().getLocation(locationCode);
                if (location == null) {
                    Alert.show(this, R.string.error_not_found_location);
                } else {
                    intent.put("location", location);
                    startActivityForResult(intent.finish(), REQUEST_BATCH);
                }
            }
        }
    }

    public void onClickSearchSerialButton(View view) {
        startSerialsActivity();
    }

    public void onClickAddSerialButton(View view) {
        // The cast chooses the Runnable overload instead of the single-String one.
        tryAddSerialNumber((Runnable) null);
    }

    /**
     * Reads the serial and its detail fields from the screen; the film dimensions are only read
     * for Film and are null otherwise. An empty serial number is rejected before any lookup.
     */
    private void tryAddSerialNumber(Runnable ifSucceeded) {
        String serialNumber = views.serialNumberEditText.getText().toString();
        if (Str.empty(serialNumber)) {
            Alert.show(this, R.string.error_input_serial);
            return;
        }

        String mnfNumber = views.manufacturerNumberEditText.getText().toString();
        String lotNumber = views.lotNumberEditText.getText().toString();
        String details = views.serialDetailsEditText.getText().toString();
        String filmWidth = null, filmLength = null, filmHeight = null;
        if(Profile.prof == Profile.FILM){
            filmWidth = views.serialFilmWidthEditText.getText().toString();
            filmLength = views.serialFilmLengthEditText.getText().toString();
            filmHeight = views.serialFilmHeightEditText.getText().toString();
        }

        tryAddSerialNumber(serialNumber, mnfNumber, lotNumber, details, filmWidth, filmLength, filmHeight,  ifSucceeded);
    }

    /**
     * Asks the picker to filter committed serials. In destination mode it also passes the line's
     * serials so the choice is limited to those.
     */
    private void startSerialsActivity() {
        IntentEncoder intent = new IntentEncoder(this, SerialsActivity.class)
                .put("item", state.line.item)
                .put("warehouse", state.line.warehouse)
                .put("filter committed", true);

        if (addDestLocation) {
            intent.put("serials", state.line.serials);
        }

        startActivityForResult(intent.finish(), REQUEST_SERIAL);
    }

    /**
     * In destination mode the location field holds the destination bin, so the picker gets the
     * target warehouse. Unit data is passed only when the item has a unit group. When a batch
     * number is typed for existing items, its stock is checked first so the picker can be limited
     * to that batch.
     */
    public void onClickLocationButton(View view) {
        IntentEncoder intent = new IntentEncoder(this, LocationsActivity.class)
                .put("warehouse", addDestLocation ? state.line.warehouseTo : state.line.warehouse)
                .put("item", state.line.item)
                .put("transaction type", getTransactionType());
        if (state.line.item.unitGroupId > 0) {
            intent.put("unit group id", state.line.item.unitGroupId)
                  .put("unit id", state.line.unit.id);
        }

        if (useExistingItems() && views.batchNumberEditText.length() > 0) {
            String itemCode = state.line.item.code;
            String batchNumber = views.batchNumberEditText.getText().toString();
            Warehouse warehouse = state.line.warehouse;
            showProgressDialog();
            B1IO.in().getBatchStock(itemCode, batchNumber, warehouse, batchStock -> {
                dismissProgressDialog();
                if (batchStock == null) {
                    Alert.show(this, R.string.error_not_found_batch_number);
                } else {
                    startActivityForResult(intent.put("batch", batchStock.batch).finish(), REQUEST_LOCATION);
                }
            }, this::dismissProgressDialog);
        } else {
            startActivityForResult(intent.finish(), REQUEST_LOCATION);
        }
    }

    /**
     * Always looks up bins of the target warehouse, using the internal-entry transaction type.
     */
    public void onClickDestLocationButton(View view) {
        IntentEncoder intent = new IntentEncoder(this, LocationsActivity.class)
                .put("warehouse", state.line.warehouseTo)
                .put("item", state.line.item)
                .put("transaction type", TransactionType.InternalEntry);
        if (state.line.item.unitGroupId > 0) {
            intent.put("unit group id", state.line.item.unitGroupId)
                 .put("unit id", state.line.unit.id);
        }
        startActivityForResult(intent.finish(), REQUEST_DEST_LOCATION);
    }

    /**
     * Cancelled pickers change nothing. A picked serial is added at once through the usual checks,
     * except for Film transfers: there its values only fill the fields, so the dimensions can be
     * edited before adding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_BATCH) {
            Batch batch = intent.getModel("batch");
            views.batchNumberEditText.setText(batch.batchNumber);
        }
        else if (requestCode == REQUEST_SERIAL) {
            Serial serial = intent.getModel("serial");
            if(Profile.prof == Profile.FILM && state.line instanceof WtrLine) {
                views.serialNumberEditText.setText(serial.serialNumber);
                views.serialDetailsEditText.setText(serial.details);
                views.serialFilmWidthEditText.setText(serial.filmWidth);
                views.serialFilmLengthEditText.setText(serial.filmLength);
                views.serialFilmHeightEditText.setText(serial.filmHeight);
            } else {
                tryAddSerialNumber(serial.serialNumber, serial.manufacturerNumber, serial.lotNumber, serial.details, serial.filmWidth, serial.filmLength, serial.filmHeight,null);
            }

        }
        else if (requestCode == REQUEST_LOCATION) {
            LocationStock locationStock = intent.getModel("location");
            views.locationCodeEditText.setText(locationStock.location.code);
        }
        else if (requestCode == REQUEST_DEST_LOCATION) {
            LocationStock locationStock = intent.getModel("location");
            views.destLocationCodeEditText.setText(locationStock.location.code);
        }
    }

    /**
     * Shortcut with no detail fields and no follow-up action.
     */
    protected void tryAddSerialNumber(String serialNumber) {
        tryAddSerialNumber(serialNumber, null, null, null, null, null, null, null);
    }

    /**
     * Shortcut that passes only a lot number next to the serial.
     */
    protected void tryAddSerialNumber(String serialNumber, String lotNumber) {
        tryAddSerialNumber(serialNumber, null, lotNumber, null, null, null, null, null);
    }

    /**
     * Rejects serial numbers already added here, comparing the number text. In destination mode
     * the serial must already be on the line and is marked picked at once. Otherwise a lookup runs
     * in the background, and the result must pass the rule for the current mode before a new
     * Serial is added. ifSucceeded runs only after a successful add; tryFinish uses it to run
     * again.
     */
    protected void tryAddSerialNumber(String serialNumber, String mnfNumber, String lotNumber, String details, String width, String length, String height, Runnable ifSucceeded) {
        for (Serial s : state.addedSerials) {
            if(s.serialNumber.equals(serialNumber)) {
                Alert.show(this, R.string.error_input_serial_duplicate);
                return;
            }
        }

        if (addDestLocation) {
            Serial found = Fn.find(state.line.serials, s -> s.serialNumber.equals(serialNumber));
            if(found == null) {
                Alert.show(this, R.string.error_input_wtr_wrong_serial, serialNumber);
                return;
            }

            if(Profile.prof == Profile.FILM && state.line instanceof WtrLine) {
                found.details = details;
                found.filmWidth = width;
                found.filmLength = length;
                found.filmHeight = height;
            }
            // Modifies the line's own Serial object, so the picked flag and Film values stay on it
            // even if the screen is left without finishing.
            found.isPicked = true;

            addSerial(found);
            Util.run(ifSucceeded);
        } else {
            // Every increment has a matching decrement in the result handler, the exception
            // handler, or getSerial's wrong-item branch.
            incrementSerialQueryCount();

            // Checks the availability of the entered serial number in stock.
            getSerial(state.line.item.code, serialNumber, (Serial result) -> {

                decrementSerialQueryCount();

                if (useSerialGeneration(state.line)) {
                    // A known serial must be on hand in the selected warehouse
                    if(result != null) {
                        if (!result.isOnHand) {
                            Alert.show(this, R.string.error_input_serial_unavailable);
                            return;
                        }

                        Warehouse warehouse = result.warehouse;
                        if (warehouse != null && !warehouse.equals(state.line.warehouse)) {
                            Alert.show(this, R.string.error_input_serial_not_in_whs);
                            return;
                        }
                    }
                } else if (useExistingItems()) {
                    // The serial must exist and, if stock can be queried, be on hand
                    if (result == null
                            || !result.isOnHand && B1IO.canQueryStock()
                    ) {
                        Alert.show(this, R.string.error_input_serial_unavailable);
                        return;
                    }

                    Warehouse warehouse = result.warehouse;
                    if (warehouse != null && !warehouse.equals(state.line.warehouse)) {
                        Alert.show(this, R.string.error_input_serial_not_in_whs);
                        return;
                    }
                } else {
                    // For new items the serial must not already be in stock; an unknown serial or
                    // one not on hand is accepted.
                    if (result != null && result.isOnHand) {
                        Alert.show(this, R.string.error_input_serial_on_hand);
                        return;
                    }
                }

                // A known serial keeps its id, system number and stored details. Only Film
                // transfers replace details and dimensions with the values entered. An unknown
                // serial takes everything from the input.
                Serial serial = new Serial();
                serial.serialNumber = serialNumber;
                serial.item = state.line.item;
                serial.warehouse = state.line.warehouse;
                if (result != null) {
                    serial.id = result.id;
                    serial.systemNumber = result.systemNumber;
                    serial.manufacturerNumber = result.manufacturerNumber;
                    serial.lotNumber = result.lotNumber;
                    serial.details = result.details;
                    serial.location = result.location;
                    if(Profile.prof == Profile.FILM && state.line instanceof WtrLine) {
                        serial.details = details;
                        serial.filmWidth = width;
                        serial.filmLength = length;
                        serial.filmHeight = height;
                    }
                } else{
                    serial.manufacturerNumber = mnfNumber;
                    serial.lotNumber = lotNumber;
                    serial.details = details;
                    serial.filmWidth = width;
                    serial.filmLength = length;
                    serial.filmHeight = height;
                }

                serial.isPicked = true;

                addSerial(serial);
                Util.run(ifSucceeded);
            }, e -> {
                decrementSerialQueryCount();
                reportException(e);
            });
        }
    }

    /**
     * With global serials the lookup uses only the serial number, and a serial that belongs to a
     * different item is rejected. In that branch resultHandler is not called, so the query count
     * is decremented here to keep the progress bar in step.
     */
    private void getSerial(String itemCode, String serialNumber,
                           ResultHandler<Serial> resultHandler, ExceptionHandler exceptionHandler) {
        if (Options.opts.globalSerials) {
            B1IO.in().getGlobalSerial(serialNumber, (serial) -> {
                if (serial != null && !serial.item.equals(state.line.item)) {
                    decrementSerialQueryCount();
                    Alert.show(this, R.string.error_input_scanned_wrong_item);
                    return;
                }
                resultHandler.run(serial);
            }, exceptionHandler);
        } else {
            B1IO.in().getSerial(itemCode, serialNumber, resultHandler, exceptionHandler);
        }
    }

    private void incrementSerialQueryCount() {
        // Only the first of several overlapping lookups starts the progress display and disables
        // the buttons.
        ++serialQueryCount;
        if (serialQueryCount == 1) {
            startAsyncProgress(views.addSerialProgressBar);
        }
    }

    private void decrementSerialQueryCount() {
        // Only the last lookup to finish stops the progress display and re-enables the buttons.
        --serialQueryCount;
        if (serialQueryCount == 0) {
            endAsyncProgress(views.addSerialProgressBar);
        }
    }

    /**
     * A second duplicate check, using Serial equality rather than the number text; it also covers
     * HEC groups and picker results. On success the row is added, the count is updated and the
     * input fields are cleared for the next scan.
     */
    protected void addSerial(Serial serial) {
        if (state.addedSerials.contains(serial)) {
            Toast.showShort(this, R.string.error_input_serial_duplicate);
            return;
        }

        state.addedSerials.add(serial);
        addSerialTextView(serial);
        afterSerialsChanged();

        clearSerialEditTexts();
    }

    private void clearSerialEditTexts() {
        views.serialNumberEditText.setText("");
        views.manufacturerNumberEditText.setText("");
        views.lotNumberEditText.setText("");
        views.serialDetailsEditText.setText("");
        views.serialFilmWidthEditText.setText("");
        views.serialFilmLengthEditText.setText("");
        views.serialFilmHeightEditText.setText("");
    }

    /**
     * The row shows the lot number in brackets when there is one. A long press asks for
     * confirmation, then removes this serial and its row and recalculates the remaining count.
     */
    private void addSerialTextView(final Serial serial) {
        View subView = View.inflate(this, R.layout.part_quantity_input_serial, null);

        TextView textView = subView.findViewById(R.id.textView);

        if (Str.nonempty(serial.lotNumber)) {
            textView.setText(serial.serialNumber + " (" + serial.lotNumber + ")");
        } else {
            textView.setText(serial.serialNumber);
        }

        views.addedSerialsListLayout.addView(subView);

        subView.setOnLongClickListener(longPressView -> {
            Alert.prompt(this, R.string.quantity_input_prompt_delete_serial, () -> {
                state.addedSerials.remove(serial);
                views.addedSerialsListLayout.removeView(subView);
                afterSerialsChanged();
            });
            return true;
        });
    }

    /**
     * The remaining count is openQuantity converted to the stock unit, cut to an int, minus the
     * added serials. For example, if openQuantity converts to 12 and 5 serials are added, it shows
     * 7.
     */
    private void afterSerialsChanged() {
        if (state.addedSerials.isEmpty()) {
            views.addedSerialsTextView.setVisibility(View.GONE);
            views.addedSerialsListLayout.setVisibility(View.GONE);
        } else {
            views.addedSerialsTextView.setVisibility(View.VISIBLE);
            views.addedSerialsListLayout.setVisibility(View.VISIBLE);
        }

        int openSerialCount = (int) Unit.convert(openQuantity, state.line.unit, state.line.item.unitStock) - state.addedSerials.size();
        String openSerialStr = NF.format(openSerialCount, state.line.item.unitNameStock);
        views.openQuantityTextView.setText(getString(R.string.quantity_input_text_remaining_quantity, openSerialStr));
    }

    public void onClickFinishButton(View view) {
        tryFinish();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows an alert. The
     * progress bar only starts once all synchronous checks pass; after that, a finish path ends
     * with succeedFinish or failFinish.
     */
    protected void tryFinish() {
        L line = state.line;

        if (openQuantity != -1 && Options.opts.noOverQuantity) {
            // Compared in the line's unit without conversion. With 5 open and 6 entered, finishing
            // is refused.
            quantity = NF.parseDouble(views.quantityEditText);
            if (quantity > openQuantity) {
                failFinish(R.string.error_no_over_quantity);
                return;
            }
        }

        if (line.useSerials() && views.serialNumberEditText.length() > 0) {
            // A serial still typed but not yet added is added first. tryFinish then runs again
            // once it succeeds; if it fails, the alert shown by the add stops the finish.
            tryAddSerialNumber(this::tryFinish);
            return;
        }

        if (line instanceof WtrLine || line instanceof WtqLine) {
            // A transfer line whose source and target warehouse are the same, and that uses no
            // bins, is rejected, except in destination mode.
            if (!addDestLocation && line.warehouse.equals(line.warehouseTo) && !line.useLocations()) {
                failFinish(R.string.error_input_wtr_warehouses_same);
                return;
            }
        }

        if (line.useSerials()) {
            if (state.addedSerials.isEmpty()) {
                failFinish(R.string.quantity_input_error_add_serials);
                return;
            }
        } else {
            quantity = NF.parseDouble(views.quantityEditText);
            // Zero is refused unless the subclass allows it. A negative amount is refused unless
            // the option allows it.
            if ((quantity == 0 && !zeroQuantityAllowed()) || (quantity < 0 && !Options.opts.negativeQuantityAllowed)) {
                failFinish(R.string.error_input_quantity);
                return;
            }
            qtyInStockUnit = line.toStockQuantity(quantity);
        }

        // Position 0 is the placeholder added by handleDiscardReasons.
        if (discardReasonNeeded() && views.discardReasonSpinner.getSelectedItemPosition() == 0) {
            failFinish(R.string.quantity_input_error_select_discard_reason);
            return;
        }

        if (line.useBatches() || line.useFakeBatches()) {
            // Fake batches read whatever was typed, which may be empty; only real batches need a
            // number.
            batchNumber = views.batchNumberEditText.getText().toString();
            if (line.useBatches() && Str.empty(batchNumber)) {
                failFinish(R.string.error_input_batch_number);
                return;
            }
        }

        // The bin is only checked when its field is visible. The lookup is synchronous. In
        // destination mode this field holds the destination bin, so it must belong to the target
        // warehouse.
        if (views.locationCodeEditText.isShown()) {
            String locationCode = views.locationCodeEditText.getText().toString();
            if (Str.empty(locationCode)) {
                failFinish(R.string.error_input_location);
                return;
            }
            location = B1IO.in().getLocation(locationCode);
            if (location == null) {
                failFinish(R.string.error_not_found_location);
                return;
            }
            Warehouse expectedWarehouse = addDestLocation ? line.warehouseTo : line.warehouse;
            if (!location.warehouse.equals(expectedWarehouse)) {
                failFinish(R.string.error_input_location_not_in_whs);
                return;
            }
        }

        // Cleared on each attempt so a bin from an earlier try does not carry over. An empty
        // destination field is allowed and means no destination bin.
        destLocation = null;
        if (views.destLocationCodeEditText.isShown()) {
            String destLocationCode = views.destLocationCodeEditText.getText().toString();
            if (Str.nonempty(destLocationCode)) {
                destLocation = B1IO.in().getLocation(destLocationCode);
                if (destLocation == null) {
                    failFinish(R.string.error_not_found_location);
                    return;
                }
                if (!destLocation.warehouse.equals(line.warehouseTo)) {
                    failFinish(R.string.error_input_location_not_in_whs);
                    return;
                }
            }
        }

        if (unitPriceInputEnabled(line)) {
            // The parsed price is written into the line before the check, so a rejected value
            // stays on the line until the next attempt.
            line.unitPrice = NF.parseDouble(views.unitPriceEditText);
            if(line.unitPrice == 0) {
                failFinish("Please insert unit price.");
                return;
            }
        }

        startAsyncProgress(views.finishProgressBar);
        // Destination mode comes first and splits by batch, serial or plain line. Then come batch
        // lines, split into existing or new; serial lines; plain lines with a source bin; and
        // plain lines without one.
        if (addDestLocation) {
            if (line.useBatches()) {
                tryFinishWithBatchDestLocation();
            } else if (line.useSerials()) {
                tryFinishWithSerialsDestLocation();
            } else {
                tryFinishWithDestLocation();
            }
        } else if (line.useBatches() || line.useFakeBatches()) {
            if (useExistingItems()) {
                tryFinishWithExistingBatch();
            } else {
                tryFinishWithNewBatch();
            }
        } else if (line.useSerials()) {
            finishWithSerials(location);
        } else if (location != null) {
            tryFinishWithLocation();
        } else {
            tryFinishWithQuantity();
        }
    }

    /**
     * Hook; by default a reason is needed whenever the spinner is on screen.
     */
    protected boolean discardReasonNeeded() {
        return views.discardReasonSpinner.isShown();
    }

    /**
     * Merges into an existing entry for the same location, or adds a new entry with zero quantity
     * in the line's unit. The amount is converted from the line's unit into the entry's unit
     * before adding. For example, 2 in a unit that converts to 24 adds 24 to an entry kept in the
     * smaller unit.
     */
    private void addLocationQuantity(List<Location> list, Location location, double quantity) {
        Location locationTo = Fn.find(list, location::equals);
        if (locationTo == null) {
            locationTo = makeLocation(location, 0);
            list.add(locationTo);
        }

        locationTo.assignedQuantity += Unit.convert(quantity, state.line.unit, locationTo.unit);
    }

    /**
     * The batch number must match a batch already on the line. The destination quantities plus
     * the new quantity are summed in the stock unit and must not exceed the batch's assigned stock
     * quantity.
     */
    private void tryFinishWithBatchDestLocation() {
        // The typed batch number must exactly match a batch already on the line.
        Batch batch = Fn.find(state.line.batches, b -> b.batchNumber.equals(batchNumber));
        if (batch == null) {
            failFinish(R.string.error_input_wtr_wrong_batch, batchNumber);
            return;
        }

        // Example in stock units: 10 available, 6 already placed, 5 new gives 11, which is over
        // the limit and refused.
        if (checkOverQuantity()) {
            double availableQuantity = batch.getAssignedStockQuantity();
            double totalQuantityTo = Fn.sum(batch.locationsTo,
                    l -> Unit.convert(l.assignedQuantity, l.unit, state.line.item.unitStock))
                    + Unit.convert(quantity, state.line.unit, state.line.item.unitStock);
            if (totalQuantityTo > availableQuantity) {
                failFinish(R.string.error_input_wtr_over_qty);
                return;
            }
        }

        addLocationQuantity(batch.locationsTo, location, quantity);
        succeedFinish();
    }

    /**
     * Each added serial must already be on the line. The line's matching serial gets a destination
     * location of quantity 1 in the item's stock unit.
     */
    private void tryFinishWithSerialsDestLocation() {
        for (Serial serial : state.addedSerials) {
            Serial found = Fn.find(state.line.serials, serial::equals);
            if (found == null) {
                failFinish(R.string.error_input_wtr_wrong_serial, serial.serialNumber);
                return;
            }
            found.locationTo = makeLocation(location, found.item.unitStock, 1);
        }

        succeedFinish();
    }

    /**
     * Same over-quantity rule as for batches, using the line's stock quantity and the stock
     * quantity already in its destination locations, plus the new amount converted to the stock
     * unit.
     */
    private void tryFinishWithDestLocation() {
        if (checkOverQuantity()) {
            double availableQuantity = state.line.getStockQuantity();
            double totalQuantityTo = ((WtrLine)state.line).getLocationsToStockQuantity()
                    + Unit.convert(quantity, state.line.unit, state.line.item.unitStock);
            if (totalQuantityTo > availableQuantity) {
                failFinish(R.string.error_input_wtr_over_qty);
                return;
            }
        }

        addLocationQuantity(state.line.locationsTo, location, quantity);
        succeedFinish();
    }

    /**
     * UiUtil.checkBatch gets the stock-unit amount as its limit, or -1 when no stock check
     * applies. The checked batch is set to the line's unit. With a bin, that batch's stock in the
     * bin must also cover the amount.
     */
    private void tryFinishWithExistingBatch() {
        Item item = state.line.item;
        Warehouse warehouse = state.line.warehouse;
        double quantityLimit = checkOverQuantity() ? qtyInStockUnit : -1;
        UiUtil.checkBatch(this, item, warehouse, batchNumber, quantityLimit, batch -> {
            batch.unit = state.line.unit;
            if (location == null) {
                finishWithBatch(batch, null, quantity);
            } else {
                B1IO.in().getBatchLocationStock(item.code, batchNumber, location, locationStock -> {
                    if (locationStock == null) {
                        failFinish(R.string.error_not_found_batch_location);
                        return;
                    }

                    if (checkOverQuantity() && qtyInStockUnit > locationStock.quantity) {
                        failFinish(R.string.error_input_over_qty_location);
                        return;
                    }
                    finishWithBatch(batch, location, quantity);
                }, this::failFinish);
            }
        }, this::failFinish);
    }

    /**
     * Builds a new batch from the input. A date field with text that does not parse always fails.
     * An empty production date fails only for items needing a supplier code, and an empty expiry
     * date only when the option makes it mandatory.
     */
    private void tryFinishWithNewBatch() {
        Batch batch = new Batch();
        batch.item = state.line.item;
        batch.unit = state.line.unit;
        batch.warehouse = state.line.warehouse;
        batch.batchNumber = batchNumber;

        batch.productionDate = DF.parse(views.productionDateEditText);
        if (batch.productionDate == null) {
            if (views.productionDateEditText.length() > 0) {
                failFinish(R.string.error_input_production_date);
                return;
            } else if (batch.item.needsUniquifiedBatchNumber()) {
                failFinish(R.string.error_input_production_date);
                return;
            }
        }

        batch.expiryDate = DF.parse(views.expiryDateEditText);
        if (batch.expiryDate == null) {
            if (views.expiryDateEditText.length() > 0) {
                failFinish(R.string.error_input_expiry_date);
                return;
            } else if (Options.opts.expiryMandatory) {
                failFinish(R.string.error_input_expiry_date);
                return;
            }
        }

        batch.supplierCode = views.cheeseSupplierCodeEditText.getText().toString();
        if (batch.item.needsUniquifiedBatchNumber() && Str.empty(batch.supplierCode)) {
            failFinish(R.string.error_input_business_partner);
            return;
        }

        batch.attr1 = views.batchAttr1EditText.getText().toString();
        batch.attr2 = views.batchAttr2EditText.getText().toString();
        batch.details = views.batchDetailsEditText.getText().toString();

        finishWithBatch(batch, location, quantity);
    }

    /**
     * With stock checks on, the item's stock in the chosen bin must cover the stock-unit amount; a
     * missing stock entry counts as a failure.
     */
    private void tryFinishWithLocation() {
        if (!checkOverQuantity()) {
            finishWithLocation(location, quantity);
        } else {
            B1IO.in().getLocationStock(state.line.item.code, location, locationStock -> {
                if (locationStock == null) {
                    failFinish(R.string.error_not_found_item_location);
                    return;
                }

                if (checkOverQuantity() && qtyInStockUnit > locationStock.quantity) {
                    failFinish(R.string.error_input_over_qty_location);
                    return;
                }
                finishWithLocation(location, quantity);
            }, this::failFinish);
        }
    }

    /**
     * With stock checks on, the warehouse's on-hand quantity must be at least the stock-unit
     * amount.
     */
    private void tryFinishWithQuantity() {
        if (!checkOverQuantity()) {
            finishWithQuantity(quantity);
        } else {
            B1IO.in().getItemStock(state.line.item, state.line.warehouse, (ItemStock stock) -> {
                if (stock.onHand < qtyInStockUnit) {
                    failFinish(R.string.error_input_over_qty);
                    return;
                }

                finishWithQuantity(quantity);
            }, this::failFinish);
        }
    }

    /**
     * Plain line: sets the line's quantity; a destination bin, if given, gets the same amount.
     */
    protected void finishWithQuantity(double quantity) {
        state.line.setQuantity(quantity);
        if (destLocation != null) {
            addLocationQuantity(state.line.locationsTo, destLocation, quantity);
        }
        succeedFinish();
    }

    /**
     * Adds a source location entry with the amount; a destination bin, if given, gets the same
     * amount.
     */
    protected void finishWithLocation(Location loc, double quantity) {
        state.line.locations.add(makeLocation(loc, quantity));
        if (destLocation != null) {
            addLocationQuantity(state.line.locationsTo, destLocation, quantity);
        }
        succeedFinish();
    }

    /**
     * Without a bin the quantity is set on the line for that batch. With a bin it is held in the
     * batch's location entry. The destination bin goes into the batch's own locationsTo.
     */
    protected void finishWithBatch(Batch batch, Location loc, double quantity) {
        state.line.batches.add(batch);
        if (loc == null) {
            state.line.setBatchQuantity(batch, quantity);
        } else {
            batch.locations.add(makeLocation(loc, quantity));
        }
        if (destLocation != null) {
            addLocationQuantity(batch.locationsTo, destLocation, quantity);
        }
        succeedFinish();
    }

    /**
     * Each serial counts as 1 in the stock unit at its source and destination bins. The added
     * serials are only copied into the line here, at the very end.
     */
    protected void finishWithSerials(Location loc) {
        Unit unit = state.line.item.unitStock;
        if (loc != null) {
            for (Serial serial : state.addedSerials) {
                serial.location = makeLocation(loc, unit, 1);
            }
        }
        if (destLocation != null) {
            for (Serial serial : state.addedSerials) {
                serial.locationTo = makeLocation(destLocation, unit, 1);
            }
        }

        state.line.serials.addAll(state.addedSerials);
        succeedFinish();
    }

    /**
     * Uses the line's current unit for the new entry.
     */
    private Location makeLocation(Location loc, double quantity) {
        return makeLocation(loc, state.line.unit, quantity);
    }

    /**
     * Works on a copy of the location, so the bin looked up in tryFinish is not changed. The
     * quantity is set through the line's setLocationQuantity.
     */
    private Location makeLocation(Location loc, Unit unit, double quantity) {
        Location newLocation = new Location(loc);
        newLocation.item = state.line.item;
        newLocation.unit = unit;
        state.line.setLocationQuantity(newLocation, quantity);
        return newLocation;
    }

    /**
     * Stock limits apply only when all four conditions hold: the item is an inventory item,
     * negative stock is not allowed, existing stock is consumed, and stock can be queried.
     */
    private boolean checkOverQuantity() {
        return state.line.item.isInventoryItem && !Options.opts.negativeStockAllowed &&
                useExistingItems() &&
                B1IO.canQueryStock();
    }

    @Override
    protected void onFieldsDone() {
        super.onFieldsDone();
        tryFinish();
    }

    /**
     * Returns the changed line under the LINE key and closes the screen.
     */
    protected void succeedFinish() {
        setResult(RESULT_OK, new IntentEncoder()
                .put(LINE, state.line)
                .finish());
        finish();
    }

    /**
     * Also used as the exception handler of the asynchronous finish steps, via this::failFinish.
     */
    protected void failFinish(Exception e) {
        reportException(e);
        failFinish();
    }

    protected void failFinish(int resId, Object... args) {
        Alert.show(this, resId, args);
        failFinish();
    }

    protected void failFinish(String message) {
        Alert.show(this, message);
        failFinish();
    }

    /**
     * Every failure ends here, which hides the finish progress bar and re-enables the buttons.
     */
    protected void failFinish() {
        endAsyncProgress(views.finishProgressBar);
    }

    /**
     * Shared by the finish and serial-lookup progress. It disables every action button so no
     * second action can start while one is running.
     */
    private void startAsyncProgress(ProgressBar progressBar) {
        setTransactionInProgress(true);

        views.batchNumberButton.setEnabled(false);
        views.lastBatchButton.setEnabled(false);
        views.searchSerialButton.setEnabled(false);
        views.addSerialButton.setEnabled(false);
        views.locationButton.setEnabled(false);
        views.finishButton.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enables every button, even one that initializeLayout hid; hidden buttons stay hidden.
     */
    private void endAsyncProgress(ProgressBar progressBar) {
        setTransactionInProgress(false);

        views.batchNumberButton.setEnabled(true);
        views.lastBatchButton.setEnabled(true);
        views.searchSerialButton.setEnabled(true);
        views.addSerialButton.setEnabled(true);
        views.locationButton.setEnabled(true);
        views.finishButton.setEnabled(true);

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        // Hides the keyboard before the screen closes.
        hideKeyboard();
        super.finish();
    }

    /**
     * Formats the amount and puts the cursor at the end, so more typing appends to it.
     */
    protected void setQuantity(double quantity) {
        views.quantityEditText.setText(NF.format(quantity));
        views.quantityEditText.setSelection(views.quantityEditText.length());
    }

    /**
     * Text set in code does not pass through the focus listener, so for Cheese the expiry date is
     * read here directly.
     */
    private void setBatchNumber(String batchNumber) {
        views.batchNumberEditText.setText(batchNumber);
        if (Profile.prof == Profile.CHEESE && state.line.item != null && state.line.useBatches()) {
            readExpiryFromBatchNumber();
        }
    }

    private void setProductionDate(Date productionDate) {
        // A missing date is ignored, so a scan without a date does not clear one already entered.
        if (productionDate != null) {
            views.productionDateEditText.setText(DF.format(productionDate));
        }
    }

    private void setExpiryDate(Date expiryDate) {
        if (expiryDate != null) {
            views.expiryDateEditText.setText(DF.format(expiryDate));
        }
    }

    private void setLocationCode(String locationCode) {
        views.locationCodeEditText.setText(locationCode);
    }

    private void setDestLocationCode(String locationCode) {
        views.destLocationCodeEditText.setText(locationCode);
    }

    /**
     * When the code has an item barcode and global serials are off, the barcode is looked up to
     * confirm the item and find its unit; a newer scan cancels the older lookup. Only the first
     * match is used, and a wrong item stops the whole scan. Without an item barcode the fields are
     * applied with no unit.
     */
    @Override
    public void handleGS1(GS1 gs1) {
        String barcode = gs1.getItemBarcode();
        if (Str.nonempty(barcode) && !Options.opts.globalSerials) {
            if (barcodeAsyncHandle != null) {
                barcodeAsyncHandle.tryCancel();
            }

            Toast.showLong(this, R.string.toast_searching_barcode);
            barcodeAsyncHandle = B1IO.in().getBarcodes(barcode, barcodes -> {
                Toast.cancelCurrent();
                if (barcodes.isEmpty()) {
                    Toast.showShort(this, R.string.error_not_found_barcode);
                    return;
                }

                Barcode bar = barcodes.get(0);
                if (!bar.item.equals(state.line.item)) {
                    Toast.showShort(this, R.string.error_input_scanned_wrong_item);
                    return;
                }

                applyGS1Fields(gs1, bar.unit);
                if (state.line.item.needsUniquifiedBatchNumber() && Str.nonempty(bar.name)) {
                    views.cheeseSupplierCodeEditText.setText(bar.name);
                    views.cheeseSupplierCodeEditText.setFocusable(false);
                }
            }, null);
        } else {
            applyGS1Fields(gs1, null);
        }
    }

    /**
     * The GS1 quantity is -1 when absent. With scan-to-add it is added in the scanned unit;
     * otherwise the unit is selected first and the quantity then replaces the field. Batch fields
     * only apply to batch lines. A location code is looked up last and handled like a scanned bin.
     */
    protected void applyGS1Fields(GS1 gs1, Unit unit) {
        double quantity = gs1.getQuantity();
        String serialNumber = gs1.getSerialNumber();
        String batchNumber = gs1.getBatchNumber();
        Date productionDate = gs1.getProductionDate();
        Date expiryDate = gs1.getExpiryDate();
        String locationCode = gs1.getLocationCode();

        if (state.line.useSerials()) {
            if (Str.nonempty(serialNumber)) {
                handleScannedSerial(serialNumber, gs1);
            } else {
                if (Profile.prof == Profile.FILM) {
                    applyGS1FilmSerialFields(gs1);
                }
            }
        } else {
            if (Options.opts.scanToAddQuantity) {
                if (quantity == -1) quantity = 1; // If the quantity is absent default to 1
                addQuantity(quantity, unit);
            } else {
                if (unit != null) {
                    views.unitSpinner.setSelectedItem(unit);
                }
                if (quantity != -1) {
                    setQuantity(quantity);
                }
            }

            if (state.line.useBatches()) {
                if (Str.nonempty(batchNumber)) {
                    setBatchNumber(batchNumber);
                }
                if (productionDate != null) {
                    setProductionDate(productionDate);
                }
                if (expiryDate != null) {
                    setExpiryDate(expiryDate);
                }
            }
        }

        if (locationCode != null) {
            Location location = B1IO.in().getLocation(locationCode);
            if (location == null) {
                Alert.show(this, R.string.error_not_found_location);
            } else {
                handleLocationScan(location);
            }
        }
    }

    /**
     * Fills the Film serial fields from the GS1 values, leaving the serial number untouched.
     */
    private void applyGS1FilmSerialFields(GS1 gs1){
        views.manufacturerNumberEditText.setText(gs1.getSerialFilmMnfNumber());
        views.serialFilmWidthEditText.setText(gs1.getSerialFilmWidth());
        views.serialFilmLengthEditText.setText(gs1.getSerialFilmLength());
        views.serialFilmHeightEditText.setText(gs1.getSerialFilmHeight());
        views.serialDetailsEditText.setText(gs1.getSerialFilmDetails());
    }

    /**
     * The raw text is tried in turn as a bin code, then as a batch number, then as a serial
     * number, and finally as a barcode that adds 1. For Coating, text starting with "01-" is
     * looked up with "03-" in its place, so "01-A5" becomes "03-A5".
     */
    @Override
    public void handleRawTextBarcode(String rawText) {
        if (rawText.isEmpty()) {
            return;
        }

        Location location;
        if (Profile.prof == Profile.COATING && rawText.startsWith("01-")) {
            location = B1IO.in().getLocation("03-" + rawText.substring(3));
        } else {
            location = B1IO.in().getLocation(rawText);
        }

        if (location != null) {
            handleLocationScan(location);
        } else if (shouldFillEditText(views.batchNumberEditText)) {
            setBatchNumber(rawText);
        } else if (shouldFillEditText(views.serialNumberEditText)) {
            handleScannedSerial(rawText, null);
        } else if (Options.opts.scanToAddQuantity) {
            showProgressDialog();
            B1IO.in().getBarcodes(rawText, barcodes -> {
                dismissProgressDialog();

                if (barcodes.isEmpty()) {
                    // An unknown barcode is ignored here without a message.
                    return;
                }

                Barcode barcode = barcodes.get(0);
                if (!barcode.item.equals(state.line.item)) {
                    Toast.showShort(this, R.string.error_input_scanned_wrong_item);
                    return;
                }

                addQuantity(1, barcode.unit);
            }, this::dismissProgressDialog);
        }
    }

    /**
     * The scan goes to the destination field when that field is visible and either has focus or
     * the source field is hidden. When the warehouse may not change, the bin must be in the line's
     * warehouse; otherwise the warehouse spinner switches to the bin's warehouse.
     */
    private void handleLocationScan(Location location) {
        if (views.destLocationCodeEditText.isShown() &&
                (views.destLocationCodeEditText.isFocused() || !views.locationCodeEditText.isShown())) {
            if (!canChangeWarehouse && !location.warehouse.equals(state.line.warehouseTo)) {
                Alert.show(this, R.string.error_input_location_not_in_whs);
            } else {
                views.toWarehouseSpinner.setSelectedItem(location.warehouse);
                setDestLocationCode(location.code);
            }
        } else {
            if (!canChangeWarehouse && !location.warehouse.equals(state.line.warehouse)) {
                Alert.show(this, R.string.error_input_location_not_in_whs);
            } else {
                views.warehouseSpinner.setSelectedItem(location.warehouse);
                setLocationCode(location.code);
            }
        }
    }

    /**
     * Because && binds tighter than ||, a field qualifies when it has focus, or when it is visible
     * and empty.
     */
    private boolean shouldFillEditText(EditText editText) {
        return editText.isFocused() ||
                editText.isShown() && editText.length() == 0;
    }

    /**
     * Adds to the current field value, converting from the scanned unit to the selected unit. For
     * example, a scan in a unit that converts to 6 adds 6; with no unit the amount is added as is.
     */
    private void addQuantity(double quantity, Unit unit) {
        double sum = NF.parseDouble(views.quantityEditText);
        sum += unit != null ? Unit.convert(quantity, unit, (Unit) views.unitSpinner.getSelectedItem()) : quantity;
        setQuantity(sum);
    }

    /**
     * For existing stock: Film transfers fill the field and load details, HEC looks up a group of
     * serials, and all others are added at once. For new items with details switched on, the
     * fields are filled for review; otherwise the serial is added with the GS1 batch as its lot
     * number.
     */
    private void handleScannedSerial(String serialNumber, GS1 gs1) {
        if (useExistingItems()) {
            if(Profile.prof == Profile.FILM && state.line instanceof WtrLine) {
                views.serialNumberEditText.setText(serialNumber);
                fetchFilmSerial(serialNumber);
            } else if (Profile.prof == Profile.HEC) {
                searchHecSerialGroup(serialNumber);
            } else {
                tryAddSerialNumber(serialNumber);
            }
        } else {
            String lotNumber = gs1 == null ? null : gs1.getBatchNumber();
            if (Options.opts.serialDetailsEnabled) {
                views.serialNumberEditText.setText(serialNumber);
                views.lotNumberEditText.setText(lotNumber);

                if(Profile.prof == Profile.FILM){
                    if(addDestLocation) {
                        fetchFilmSerial(serialNumber);
                    } else {
                        if(gs1 != null) {
                            applyGS1FilmSerialFields(gs1);
                        }
                    }
                }
            } else {
             tryAddSerialNumber(serialNumber, lotNumber);
            }
        }
    }

    /**
     * Fills the detail fields, but not the serial number, from the stored serial. An unknown
     * serial leaves the fields as they are.
     */
    private void fetchFilmSerial(String serialNumber){
        showProgressDialog();
        B1IO.in().getSerial(state.line.item.code, serialNumber, found -> {
            dismissProgressDialog();
            if (found == null) {
                return;
            }
            views.manufacturerNumberEditText.setText(found.manufacturerNumber);
            views.serialDetailsEditText.setText(found.details);
            views.serialFilmWidthEditText.setText(found.filmWidth);
            views.serialFilmLengthEditText.setText(found.filmLength);
            views.serialFilmHeightEditText.setText(found.filmHeight);
        }, this::dismissProgressDialog);
    }

    /**
     * If the scanned number belongs to no group, it is handled as a single serial.
     */
    private void searchHecSerialGroup(String serialNumber) {
        B1IO.in().getHecSerialGroup(serialNumber, serials -> {
            if (serials.isEmpty()) {
                tryAddSerialNumber(serialNumber);
            } else {
                handleHecSerialGroup(serials);
            }
        }, this::reportException);
    }

    /**
     * Duplicates are removed before the wrong-warehouse ones, so each group is shown once; the
     * rest are added one by one, and each add clears the input fields.
     */
    private void handleHecSerialGroup(List<Serial> serials) {
        removeHecDuplicateSerials(serials);
        removeHecWrongWarehouseSerials(serials);

        for (Serial serial : serials) {
            addSerial(serial);
        }
    }

    /**
     * Shows one toast for a single duplicate and a counting toast for several, then removes them
     * from the list.
     */
    private void removeHecDuplicateSerials(List<Serial> serials) {
        List<Serial> duplicateSerials = Fn.filter(serials, state.addedSerials::contains);
        int numDuplicateSerials = duplicateSerials.size();
        if (numDuplicateSerials == 1) {
            Toast.showLong(this, R.string.warn_duplicate_serial);
        } else if (numDuplicateSerials > 1) {
            Toast.showLong(this, R.string.warn_duplicate_serials, numDuplicateSerials);
        }
        serials.removeAll(duplicateSerials);
    }

    /**
     * Removes serials whose warehouse differs from the line's warehouse, with a single or counting
     * warning.
     */
    private void removeHecWrongWarehouseSerials(List<Serial> serials) {
        Warehouse warehouse = state.line.getWarehouse();
        List<Serial> wrongWarehouseSerials = Fn.filter(serials, s -> !warehouse.equals(s.warehouse));
        int numWrongWarehouseSerials = wrongWarehouseSerials.size();
        if (numWrongWarehouseSerials == 1) {
            Toast.showLong(this, R.string.warn_hec_wrong_warehouse_serial);
        } else if (numWrongWarehouseSerials > 1) {
            Toast.showLong(this, R.string.warn_hec_wrong_warehouse_serials, numWrongWarehouseSerials);
        }
        serials.removeAll(wrongWarehouseSerials);
    }

    /**
     * If no date can be read from the batch number, the existing expiry date is left unchanged.
     */
    private void readExpiryFromBatchNumber() {
        String batchNumber = views.batchNumberEditText.getText().toString();
        Date expiryDate = Cheese.expiryDateFromBatchNumber(batchNumber);
        if (expiryDate != null) {
            setExpiryDate(expiryDate);
        }
    }

    /**
     * Applies only to existing-stock screens and items whose method is ReleaseOnly;
     * tryAddSerialNumber then accepts unknown serials.
     */
    private boolean useSerialGeneration(L line) {
        return useExistingItems() && line.item.bsnMethod() == BatchOrSerialMethod.ReleaseOnly;
    }

    // Fills quantity, warehouse and location from the batch's location stock; runs the callback if there is none
    protected void autoFillQtyAndLocForBatch(String batchNumber, String warehouseCode, Runnable ifSucceeded) {
        String itemCode = state.line.item.code;
        Warehouse warehouse = B1IO.in().getWarehouse(warehouseCode);
        showProgressDialog();
        B1IO.in().getBatchLocationStock(itemCode, batchNumber, warehouse, batchLocStocks -> {
            dismissProgressDialog();
            if (batchLocStocks.isEmpty()) {
                Util.run(ifSucceeded);
                return;
            }
            // Use first LocationStock with quantity > 0
            LocationStock locStock = Fn.find(batchLocStocks, ls -> ls.quantity > 0);
            // If no entry has a positive quantity, the first entry is used.
            if(locStock == null) {
                locStock = batchLocStocks.get(0);
            }
            // Force enter quantity and automatically select the location
            views.quantityEditText.setText(NF.format(locStock.quantity));
            // The warehouse is picked from the spinner's own items by code, and the quantity is
            // written as is, without unit conversion.
            views.warehouseSpinner.setSelectedItem(Fn.find(views.warehouseSpinner.getItems(), w -> w.code.equals(warehouseCode)));
            views.locationCodeEditText.setText(locStock.location.code);
            hideKeyboard();
        }, this::dismissProgressDialog);
    }

    // Fills quantity and warehouse from the batch stock; runs the callback if there is none
    protected void autoFillQtyForBatch(String batchNumber, String warehouseCode, Runnable ifSucceeded) {
        String itemCode = state.line.item.code;
        Warehouse warehouse = B1IO.in().getWarehouse(warehouseCode);
        showProgressDialog();
        B1IO.in().getBatchStock(itemCode, batchNumber, warehouse, batchStock -> {
            dismissProgressDialog();
            if (batchStock == null || batchStock.onHand == 0) {
                Util.run(ifSucceeded);
                return;
            }
            // Force enter quantity and automatically select the warehouse
            views.quantityEditText.setText(NF.format(batchStock.onHand));
            // The same warehouse selection by code as in the bin variant; the batch's on-hand
            // quantity is written without conversion.
            views.warehouseSpinner.setSelectedItem(Fn.find(views.warehouseSpinner.getItems(), w -> w.code.equals(warehouseCode)));
            hideKeyboard();
        }, this::dismissProgressDialog);
    }

    /**
     * Holds the view references bound by init in onCreate. The public fields are the ones
     * subclasses may reach.
     */
    public static class Views extends ViewsDeclarator {
        TextView itemTextView, openQuantityTextView;
        public ConstraintLayout batchNumberLayout;
        public TextInputLayout batchNumberInputLayout, batchAttr1InputLayout, batchAttr2InputLayout, batchDetailsInputLayout, cheeseSupplierCodeInputLayout;
        public ConstraintLayout batchDatesLayout;
        public ConstraintLayout serialsLayout;
        TextInputLayout serialNumberInputLayout, manufacturerNumberInputLayout, lotNumberInputLayout, serialDetailsInputLayout, serialFilmWidthInputLayout, serialFilmLengthInputLayout, serialFilmHeightInputLayout;
        public EditText batchNumberEditText, batchAttr1EditText, cheeseSupplierCodeEditText;
        EditText batchAttr2EditText, batchDetailsEditText;
        ImageButton expiryDatePickerButton, productionDatePickerButton;

        // Added Edittext For Film Industry
        EditText serialNumberEditText, manufacturerNumberEditText, lotNumberEditText, serialDetailsEditText, serialFilmWidthEditText, serialFilmLengthEditText, serialFilmHeightEditText;

        public EditText productionDateEditText, expiryDateEditText ;
        public Button lastBatchButton, batchNumberButton;
        Button addSerialButton, searchSerialButton;
        LinearLayout addedSerialsListLayout;
        TextView addedSerialsTextView;
        TextView locationHintTextView;
        Button finishButton;
        ProgressBar addSerialProgressBar, finishProgressBar;
        LinearLayout rootLinearLayout, itemImageLayout;
        ImageView itemImageView;
        TextView stockInfoTextView, warehouseTextView, userTextTextView;
        public TextView toWarehouseTextView;
        ProgressBar warehouseProgressBar;
        public Spinner<Warehouse> warehouseSpinner, toWarehouseSpinner;
        public Spinner<Unit> unitSpinner;
        public ConstraintLayout quantityLayout;
        public EditText quantityEditText;
        public TextInputLayout unitPriceInputLayout;
        public EditText unitPriceEditText;

        public ConstraintLayout locationLayout;
        public Button locationButton;
        public Spinner<String> discardReasonSpinner;
        public EditText locationCodeEditText;
        ConstraintLayout destLocationLayout;
        public EditText destLocationCodeEditText;
        public Button destLocationButton;
        TextView discardReasonTextView;

        // Added Spinners For Acre
        TextView acreCostCodeDeptTextView;
        Spinner<String> acreCostCodeDeptSpinner;
        TextView acreCostCodeLocTextView;
        Spinner<String> acreCostCodeLocSpinner;

        TextView acreDamageTypeTextView;
        Spinner<AcreDamageType> acreDamageTypeSpinner;

        public TextView acreShortCodeTextView, hsbLabelCheckTextView;
        public Spinner<AcreShortCode> acreShortCodeSpinner;
        public Spinner<Integer> hsbLabelCheckSpinner;
        public EditText discardedQtyEditText;
        public TextInputLayout discardedQtyInputLayout;

        protected Views() {}
    }

    /**
     * Views of one stock row, filled for each warehouse and each bin in the stock display.
     */
    private static class StockInfoViews extends ViewsDeclarator {
        TextView locationTextView, quantityTextView;
    }

    /**
     * addedSerials collects the serials accepted on this screen. They are only copied into
     * line.serials by finishWithSerials, or marked on the line's own serials in destination mode.
     */
    public static class State<L extends Line<?>> extends BaseActivity.State {

        public L line;
        final List<Serial> addedSerials = new ArrayList<>();
    }

    public void onClickLastBatchButton(View view) {
        // Always throws in this class; only a subclass override can give the button an action.
        throw new RuntimeException("This method is only meant for the RCP module.");
    }
    /**
     * True when the line takes from existing stock: batches and serials are picked rather than
     * created, and stock limits may apply.
     */
    protected abstract boolean useExistingItems();
    protected abstract TransactionType getTransactionType();
    @Override
    protected boolean hasBarcodeMenuOption() { return true; }
    /**
     * Hooks with fixed defaults: zero quantity refused, no transfer target, stock info shown, and
     * both Acre features off.
     */
    protected boolean zeroQuantityAllowed() { return false; }
    protected boolean isTransferModule() { return false; }
    protected boolean shouldDisplayStockInfo() { return true; }
    protected boolean acreCostCentersEnabled() { return false; }
    protected boolean acreDamageTypesEnabled() { return false; }

}
