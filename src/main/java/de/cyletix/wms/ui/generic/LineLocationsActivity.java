/*
 * Lets the user split a document line's item quantity across bin locations, either source bins or,
 * with DEST_LOCATIONS set, destination bins, and returns the edited location list to the caller.
 * onCreate reads the line, batch, open quantity and unit from the intent and pre-fills a default
 * bin or shows the last preferred location. onFirstCreate then seeds the list from the batch's or
 * the line's locations. A location can come from the typed code, a scanned barcode or the
 * LocationsActivity picker, and every path that carries a quantity ends in tryAddLocation, which
 * checks stock when required and merges entries with the same code. Quantities are stored on the
 * line itself through line.setLocationQuantity. The subclass's transaction type decides whether
 * stock lookups and over-quantity checks happen at all.
 */
package de.cyletix.wms.ui.generic;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitBaseData;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

public abstract class LineLocationsActivity
        extends ListActivity<LineLocationsActivity.State, Location, LineLocationsActivity.LineViews>
{
    /**
     * Intent extra keys read in onCreate; DEST_LOCATIONS switches the screen to the line's target
     * warehouse and its locationsTo lists.
     */
    public static final String DEST_LOCATIONS = "dest locations";
    public static final String BATCH = "batch";
    public static final String LINE = "line";
    public static final String QUANTITY = "quantity";
    public static final String UNIT = "unit";
    /**
     * Key under which finishWithItems hands the current location list back with RESULT_OK.
     */
    public static final String RESULT_LOCATIONS = "locations";

    private final QuantityDialog quantityDialog = new QuantityDialog();
    /**
     * Request code that lets onActivityResult tell the picker's result apart from results handled
     * by the superclass.
     */
    private final int REQUEST_LOCATION = genInt();

    protected boolean destLocations;
    protected Line<?> line;
    private Batch batch;
    /**
     * Quantity still to be distributed, in the passed unit; -1 (the decoder default) means none
     * was given, and the remaining-quantity text is then hidden.
     */
    protected double openQuantity;
    private Unit unit;

    private Warehouse warehouse;

    /**
     * Views of one list row: the location code and its quantity text.
     */
    protected static class LineViews extends ViewsDeclarator
    {
        TextView locationCodeTextView;
        public TextView quantityTextView;
    }

    public static class HeaderViews extends ViewsDeclarator
    {
        TextView locationHintTextView;
        Spinner<Unit> unitSpinner;
        public EditText locationCodeEditText;
        public Button locationButton;
        public EditText quantityEditText;
        TextView remainingQuantityTextView;

        protected HeaderViews() {}
    }
    protected HeaderViews header;


    /**
     * Screen state kept across recreation; selectedLocation holds a picked location whose stock is
     * already known, until the top button consumes it.
     */
    static class State extends ListActivity.State<Location>
    {
        LocationStock selectedLocation;
        Unit selectedUnit;
    }

    @Override
    protected Class<?> getStateClass() { return State.class; }

    @Override
    protected EditText firstActiveEditText()
    {
        // The quantity field gets focus while the list is empty or quantity is still open; with
        // openQuantity -1 and a non-empty list the remaining value is negative, so no field is
        // focused.
        if(getItems().isEmpty() || getRemainingQuantity() > 0)
            return header.quantityEditText;
        else return null;
    }

    @Override
    protected void onCreate(IntentDecoder decoder)
    {
        super.onCreate(decoder);

        destLocations = decoder.getBoolean(DEST_LOCATIONS, false);
        line = decoder.getModel(LINE);
        // The warehouse chosen here scopes the default-bin search, the preferred-location lookup
        // and the picker.
        warehouse = destLocations ? line.warehouseTo : line.warehouse;
        batch = decoder.getModel(BATCH);
        openQuantity = decoder.getDouble(QUANTITY, -1);
        unit = decoder.getModel(UNIT);

        header = new HeaderViews().init(views.headerFrame);
        setAllEditTexts(header.getEditTexts());
        header.unitSpinner.setStringifier(UnitBaseData::displayString);

        // The default-bin option takes precedence; the preferred-location hint is only fetched for
        // entry transactions when it is off. The callback fills the code only if stock exists for
        // this exact warehouse and it has a default location.
        if(Options.opts.autoSelectDefaultBin)
        {
            B1IO.in().getWarehouseStock(line.item.code,
                stock -> {
                    WarehouseStock ws = Fn.find(stock, w -> w.warehouse.equals(warehouse));

                    if(ws != null && ws.defaultLocation != null)
                        header.locationCodeEditText.setText(ws.defaultLocation.code);
                },
                this::reportException
            );
        }
        else if(getTransactionType().isEntry())
        {
            B1IO.in().getPreferredItemLocation(line.item.code, warehouse, this::handlePreferredLocation, this::reportException);
        }

        // The filter is not used on this screen; the two buttons add locations and finish.
        views.filterLayout.setVisibility(View.GONE);
        views.topButton.setVisibility(View.VISIBLE);
        views.bottomButton.setVisibility(View.VISIBLE);
    }

    private void handlePreferredLocation(Location l)
    {
        header.locationHintTextView.setVisibility(View.VISIBLE);
        // "--" is shown when the lookup found no preferred location.
        String code = l != null ? l.code : "--";
        header.locationHintTextView.setText(getString(R.string.line_locations_text_last_location, code));
    }

    @Override
    protected void onFirstCreate(IntentDecoder decoder)
    {
        super.onFirstCreate(decoder);

        // Starts from the unit passed in; the spinner listener in onPostCreate replaces it when
        // the user picks another.
        state.selectedUnit = unit;

        if(destLocations)
        {
            // A batch's own location lists win over the line's lists.
            addItems(batch != null ? batch.locationsTo : line.locationsTo);
        }
        else
        {
            addItems(batch != null ? batch.locations : line.locations);
        }
    }

    @Override
    protected void onPostCreate()
    {
        super.onPostCreate();

        // With unit group id -1 the spinner only gets a dummy named after the line's unit, and no
        // listener is set, so selectedUnit keeps its initial value.
        if(line.item.unitGroupId == -1)
        {
            header.unitSpinner.setDummy(Unit.dummy(line.getUnitName()));
        }
        else B1IO.in().getUnits(line.item, line.unitFilter(),
            units -> {
                // Preselects the stored unit so a recreated screen keeps the user's choice.
                header.unitSpinner.setItems(units, state.selectedUnit);
                header.unitSpinner.setOnItemSelectedListener(unit -> state.selectedUnit = unit);
            },
            this::reportException
        );

        updateRemainingQuantityTextView();
    }

    private void updateRemainingQuantityTextView()
    {
        if(openQuantity == -1)
        {
            header.remainingQuantityTextView.setVisibility(View.GONE);
        }
        else
        {
            // Example: open 10, listed 4 and 3, remaining 3, formatted with the passed unit's name
            // or the line's unit name.
            double remaining = getRemainingQuantity();
            String unitName = unit != null ? unit.name : line.getUnitName();
            header.remainingQuantityTextView.setText(getString(R.string.line_locations_text_remaining_quantity, NF.format(remaining, unitName)));
        }
    }

    protected double getRemainingQuantity()
    {
        // Each listed quantity is converted into the passed unit before summing, so rows kept in
        // other units still count correctly.
        return openQuantity - Fn.sum(getItems(), loc -> getLocationQuantity(loc, unit));
    }

    @Override
    protected int headerLayout() { return R.layout.header_line_locations; }

    @Override
    protected int listHeaderLayout() { return R.layout.list_header_line_locations; }

    public void onClickLocationButton(View view)
    {
        // -1 is sent when no unit is selected.
        int unitId = state.selectedUnit == null ? -1 : state.selectedUnit.id;
        startActivityForResult(new IntentEncoder(this, LocationsActivity.class)
            .put("item", line.item)
            .put("batch", batch)
            .put("warehouse", warehouse)
            .put("transaction type", getTransactionType())
            .put("item group id", line.item.groupId)
            .put("unit id", unitId)
            .put("unit group id", line.item.unitGroupId)
            .finish(), REQUEST_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder decoder)
    {
        super.onActivityResult(requestCode, resultCode, decoder);

        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_LOCATION)
        {
            LocationStock selected = decoder.getModel("location");

            // With a quantity already typed, the picked location is added immediately; otherwise
            // it is remembered and its code shown, so the top button can reuse the returned stock
            // without another lookup.
            if(header.quantityEditText.length() > 0)
            {
                tryAddLocation(selected, NF.parseDouble(header.quantityEditText));
            }
            else
            {
                state.selectedLocation = selected;
                header.locationCodeEditText.setText(selected.location.code);
            }
        }
    }

    @Override
    public void onClickTopButton(View view)
    {
        double qty = NF.parseDouble(header.quantityEditText);
        String locCode = header.locationCodeEditText.getText().toString();

        // Validation order: positive quantity first, then a non-empty location code.
        if(qty <= 0)
        {
            Alert.show(this, R.string.error_input_quantity);
        }
        else if(locCode.isEmpty())
        {
            Alert.show(this, R.string.error_input_location);
        }
        else if(state.selectedLocation != null && state.selectedLocation.location.code.equals(locCode))
        {
            if(tryAddLocation(state.selectedLocation, qty))
            {
                state.selectedLocation = null;
            }
        }
        else
        {
            startTopButtonProgressDisplay();

            // Shared handler for all three lookup branches; it ends the progress display before
            // alerting or adding.
            ResultHandler<LocationStock> handleLocationStock = locStock -> {
                endTopButtonProgressDisplay(null);

                if(locStock == null)
                {
                    Alert.show(this, R.string.error_not_found_location);
                }
                else tryAddLocation(locStock, qty);
            };

            // Resolved directly, without a callback; a null result flows into the handler as not
            // found.
            Location location = B1IO.in().getLocation(locCode);

            if(getTransactionType().isEntry())
            {
                // entries need no stock lookup; an unknown code is reported as not found
                handleLocationStock.run(location != null ? new LocationStock(location, 0) : null);
            }
            else if(batch != null) B1IO.in().getBatchLocationStock(line.item.code, batch.getBatchNumber(), location, handleLocationStock, this::endTopButtonProgressDisplay);
            else B1IO.in().getLocationStock(line.item.code, location, handleLocationStock, this::endTopButtonProgressDisplay);
        }
    }

    /**
     * Returns false only when the over-quantity check rejects; entry transactions pass stock 0,
     * but checkOverQuantity is false for them, so they are never rejected. On success the input
     * fields are cleared.
     */
    private boolean tryAddLocation(LocationStock stock, double qty)
    {
        // Example: stock 5, already listed 3, new 4 gives 7 > 5, so the add is refused and nothing
        // changes.
        if(checkOverQuantity() && getStockQuantityAfterAdd(stock.location, qty) > stock.quantity)
        {
            Alert.show(this, R.string.error_input_over_qty_location);
            return false;
        }

        Location location = stock.location;

        Location existing = Fn.find(getItems(), loc -> loc.code.equals(location.code));

        if(existing != null)
        {
            // Merging keeps the existing row's unit: the new quantity is converted from the
            // selected unit into it and added. addItem is not called here, so the unsaved flag and
            // remaining text are updated by hand.
            setLocationQuantity(existing, getLocationQuantity(existing, existing.unit) + Unit.convert(qty, state.selectedUnit, existing.unit), existing.unit);
            refreshList();
            state.hasUnsavedData = true;
            updateRemainingQuantityTextView();
        }
        else
        {
            // A new row is tagged with the line's item and the currently selected unit.
            location.item = line.item;
            location.unit = state.selectedUnit;
            setLocationQuantity(location, qty, state.selectedUnit);
            addItem(location);
        }

        clearInputFields();

        return true;
    }

    private double getStockQuantityAfterAdd(Location location, double qty)
    {
        // The new quantity plus any quantity already listed at this location, in the item's stock unit.
        Location prior = Fn.find(getItems(), loc -> loc.code.equals(location.code));
        // Both parts are expressed in the item's stock unit so the sum can be compared with the
        // stock quantity.
        double total = Unit.convert(qty, state.selectedUnit, line.item.unitStock);
        if(prior != null) total += getLocationQuantity(prior, line.item.unitStock);
        return total;
    }

    @Override
    public void handleRawTextBarcode(String code)
    {
        // A plain barcode is treated as a location code.
        lookupLocation(code);
    }
    
    @Override
    public void handleGS1(GS1 gs1)
    {
        String locCode = gs1.getLocationCode();
        // GS1 codes without a location part are ignored.
        if(locCode != null) lookupLocation(locCode);
    }

    /**
     * Unlike the top button, an unknown code is ignored without an alert, and an empty quantity
     * field only fills in the code.
     */
    private void lookupLocation(String locCode)
    {
        Location location = B1IO.in().getLocation(locCode);

        if(location == null) return;

        if(header.quantityEditText.length() == 0)
        {
            header.locationCodeEditText.setText(location.code);
        }
        else
        {
            final double qty = NF.parseDouble(header.quantityEditText);

            if(qty <= 0)
            {
                Alert.show(this, R.string.error_input_quantity);
                return;
            }

            // Entry transactions add without a stock lookup; issues of non-batch items check item
            // stock; batch items check batch stock below, each with its own not-found message.
            if(getTransactionType().isEntry() || batch == null)
            {
                if(getTransactionType().isEntry())
                {
                    tryAddLocation(new LocationStock(location, 0), qty);
                }
                else
                {
                    startTopButtonProgressDisplay();
                    B1IO.in().getLocationStock(line.item.code, location,
                        locStock -> {
                            endTopButtonProgressDisplay(null);

                            if(locStock == null)
                            {
                                Alert.show(this, R.string.error_not_found_item_location);
                            }
                            else tryAddLocation(locStock, qty);
                        },
                        this::endTopButtonProgressDisplay);
                }
            }
            else
            {
                startTopButtonProgressDisplay();
                B1IO.in().getBatchLocationStock(line.item.code, batch.getBatchNumber(), location,
                    locStock -> {
                        endTopButtonProgressDisplay(null);

                        if(locStock == null)
                        {
                            Alert.show(this, R.string.error_not_found_batch_location);
                        }
                        else tryAddLocation(locStock, qty);
                    },
                    this::endTopButtonProgressDisplay);
            }
        }
    }

    @Override
    protected void addItem(Location item)
    {
        // Both list mutations mark unsaved data and refresh the remaining quantity so the header
        // stays consistent with the list.
        super.addItem(item);

        state.hasUnsavedData = true;
        updateRemainingQuantityTextView();
    }

    @Override
    protected void removeItem(int position)
    {
        super.removeItem(position);

        state.hasUnsavedData = true;
        updateRemainingQuantityTextView();
    }

    private void clearInputFields()
    {
        header.quantityEditText.setText("");
        header.locationCodeEditText.setText("");
    }

    @Override
    protected int listItemLayout() { return R.layout.list_item_location; }

    @Override
    protected LineViews makeListItemViews() { return new LineViews(); }

    @Override
    protected void prepareView(ListItemView<LineViews, Location> item)
    {
        LineViews views = item.views;
        Location location = item.item;

        views.locationCodeTextView.setText(location.code);

        // Quantities are shown in the row's own unit; the expected quantity from the base document
        // is shown beside it only when positive.
        final double qty = getLocationQuantity(location, location.unit);
        final double expQty = getLocationExpectedQuantity(location, location.unit);
        final String unitName = location.unit != null ? location.unit.name : line.getUnitName();

        if(expQty > 0)
            views.quantityTextView.setText(NF.format(qty, expQty, unitName));
        else
            views.quantityTextView.setText(NF.format(qty, unitName));
    }

    @Override
    protected boolean canDeleteListItem(int position, Location item) { return true; }

    @Override
    protected void onItemClick(int position, View view, int id, Location item)
    {
        // The dialog opens in the row's current unit; the chosen quantity replaces, not adds to,
        // the row's quantity.
        quantityDialog.show(this, line.item, line.unitFilter(), item.unit, true, (updQty, updUnit) -> {
            Runnable updateQty = () -> {
                setLocationQuantity(item, updQty, updUnit);
                refreshList();
                state.hasUnsavedData = true;
                updateRemainingQuantityTextView();
            };

            // Without over-quantity checks the update is applied at once; otherwise the stock at
            // this row's location is fetched first.
            if(!checkOverQuantity())
            {
                updateQty.run();
            }
            else
            {
                showProgressDialog();
                ResultHandler<LocationStock> handleLocationStock = (LocationStock stock) -> {
                        dismissProgressDialog();
                        // The new quantity is compared in the item's stock unit; a null stock
                        // result is refused like an over-quantity.
                        double qty = Unit.convert(updQty, updUnit, line.item.unitStock);

                        if(stock == null || qty > stock.quantity)
                        {
                            Alert.show(this, R.string.error_input_over_qty_location);
                        }
                        else updateQty.run();
                    };
                if(batch != null) B1IO.in().getBatchLocationStock(line.item.code, batch.getBatchNumber(), item, handleLocationStock, this::dismissProgressDialog);
                else B1IO.in().getLocationStock(line.item.code, item, handleLocationStock, this::dismissProgressDialog);
            }
        });
    }

    private boolean checkOverQuantity()
    {
        // Stock limits apply only to inventory items, when negative stock is not allowed, for
        // non-entry transactions, and when stock can be queried.
        return line.item.isInventoryItem && !Options.opts.negativeStockAllowed
            && !getTransactionType().isEntry()
            && B1IO.canQueryStock()
        ;
    }

    /**
     * Supplied by each subclass; isEntry() decides which lookups and checks run.
     */
    protected abstract TransactionType getTransactionType();

    protected double getLocationQuantity(Location location, Unit unit)
    {
        // The line stores each quantity in the location's own unit; it is converted to the
        // requested unit here.
        return Unit.convert(line.getLocationQuantity(location), location.unit, unit);
    }

    protected void setLocationQuantity(Location location, double qty, Unit unit)
    {
        // The expected quantity must be converted while location.unit still holds the old unit;
        // setting the unit first would convert between identical units and keep a wrong value.
        location.baseDocAssignedQuantity = Unit.convert(location.baseDocAssignedQuantity, location.unit, unit);
        location.unit = unit;
        line.setLocationQuantity(location, qty);
    }

    protected double getLocationExpectedQuantity(Location location, Unit unit)
    {
        return Unit.convert(location.baseDocAssignedQuantity, location.unit, unit);
    }

    @Override
    protected void finishWithItems(List<Location> items)
    {
        // Returns the current list under RESULT_LOCATIONS with RESULT_OK, then closes the screen.
        setResult(Activity.RESULT_OK, new IntentEncoder().put(RESULT_LOCATIONS, getItems()).finish());
        finish();
    }

    /**
     * The list is kept across recreation, so onFirstCreate's seeding is not repeated over it.
     */
    @Override
    protected boolean saveAndRestoreListItems() { return true; }

    @Override
    protected boolean hasBarcodeMenuOption() { return true; }
}
