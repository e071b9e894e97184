/*
 * Lists items with their stock for a location, a warehouse or all warehouses, and routes a picked
 * item onward. onCreate fixes the item filter and the scope, and onResume fetches the stock each
 * time. handleItemStock fills stockMap, which itemMatchesFilter and prepareView both read. An item
 * reaches handleSelectedItem by tap, by a GS1 scan or by a raw barcode scan. If a caller is
 * waiting, the item is returned together with the scan that found it. Otherwise the item's batch
 * and serial flags, plus the warehouse's use of locations, pick the next screen. onPause cancels a
 * fetch that is still running.
 */
package de.cyletix.wms.ui.itm;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.ige.SimpleIgeActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;
import java.util.Map;

/**
 * This class works in multiple contexts.
 *
 * <p>
 * Mode 1: warehouse filter (required) and location filter (optional)
 * <p>
 * Mode 2: location filter (required)
 */
public class ItemsActivity extends
    ListActivity<ListActivity.State<Item>, Item, ItemsActivity.LineViews> {

    public static final String ITEM = "item";
    public static final String WAREHOUSE = "warehouse";
    public static final String LOCATION = "location";
    public static final String RESULT_BARCODE = "barcode";
    public static final String FILTER = "filter";

    public static final String RESULT_ITEM = "item";
    public static final String RESULT_GS1 = "gs1";

    private Warehouse warehouse;
    private Location location;
    private Map<Item, ItemStock> stockMap;
    private ItemFilter filter;
    private AsyncHandle<?> getStockHandle;


    static class LineViews extends ViewsDeclarator {

        TextView itemCodeTextView;
        TextView itemNameTextView;
        TextView barcodeTextView;
        TextView foreignNameTextView;
        TextView additionalIdentifierTextView;
        TextView supplierCatalogCodeTextView;

        TextView onHandQtyTextView;
        TextView committedQtyTextView;
        TextView orderedQtyTextView;
        TextView availableQtyTextView;

    }

    private static class ListHeaderViews extends ViewsDeclarator {

        private CheckBox hideUnavailableCheckBox;
    }

    private static class HeaderViews extends ViewsDeclarator {

        private TextView warehouseTextView;
        private TextView locationTextView;
    }


    private GS1 scannedGs1;
    private Barcode scannedBarcode;

    private ListHeaderViews listHeader;


    @Override
    protected void onCreate(IntentDecoder intent) {
        super.onCreate(intent);

        // The filter comes from the intent when given. Otherwise the COATING profile forces
        // COATING_POWDER, and elsewhere showNonInventoryItems chooses between ALL and INVENTORY.
        filter = (ItemFilter) intent.getEnum(FILTER);
        if (filter == null) {
            if (Profile.prof == Profile.COATING) {
                filter = ItemFilter.COATING_POWDER;
            } else if (!Options.opts.showNonInventoryItems) {
                filter = ItemFilter.INVENTORY;
            } else {
                filter = ItemFilter.ALL;
            }
        }

        warehouse = intent.getModel(WAREHOUSE);
        location = intent.getModel(LOCATION);
        // A location implies its warehouse, so the header and the routing in handleSelectedItem
        // have a warehouse whenever a location is set.
        if (warehouse == null && location != null) {
            warehouse = location.warehouse;
        }

        HeaderViews headerViews = new HeaderViews().init(views.headerFrame);
        if (warehouse != null) {
            String whsCode = warehouse.displayString();
            headerViews.warehouseTextView.setText(getString(R.string.warehouse_x, whsCode));
        } else {
            headerViews.warehouseTextView.setVisibility(View.GONE);
        }
        if (location != null) {
            headerViews.locationTextView.setText(location.code);
        } else {
            headerViews.locationTextView.setVisibility(View.GONE);
        }

        listHeader = new ListHeaderViews().init(views.listHeaderFrame);

        // Unavailable items are hidden by default only when the screen runs standalone. A caller
        // picking an item sees every item at first.
        listHeader.hideUnavailableCheckBox.setChecked(getCallingActivity() == null);
        // Toggling the box calls refreshFilter, so the list is filtered again without a new fetch.
        listHeader.hideUnavailableCheckBox
            .setOnCheckedChangeListener((cb, isChecked) -> refreshFilter());

        // Under the CHEESE profile, the filter box opens a numeric keyboard.
        if (Profile.prof == Profile.CHEESE) {
            views.filterEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The stock is fetched again on every resume. The handle is kept so onPause can cancel a
        // request still in flight.
        getStockHandle = fetchItems();
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (getStockHandle != null) {
            getStockHandle.tryCancel();
            getStockHandle = null;
        }
    }


    @Override
    protected boolean itemMatchesFilter(Item item, String filter) {
        // No stock filtering happens until stockMap has arrived. After that, an item with no stock
        // entry, or with both on hand and available equal to zero, is hidden. For example, on hand
        // 0 with available -2 still shows.
        if (listHeader.hideUnavailableCheckBox.isChecked() && this.stockMap != null) {
            ItemStock stock = stockMap.get(item);
            if (stock == null || (stock.onHand == 0 && stock.available == 0)) {
                return false;
            }
        }

        return super.itemMatchesFilter(item, filter);
    }


    @Override
    protected int headerLayout() {
        return R.layout.header_items;
    }


    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_itm_items;
    }


    protected AsyncHandle<?> fetchItems() {
        startFetchProgressDisplay();

        // The precedence is the same as in BatchesActivity: location, then warehouse, then all
        // items. Each error lambda ends the progress display with the exception.
        if (location != null) {
            return B1IO.in().getItemStock(filter, location, this::handleItemStock, e -> endFetchProgressDisplay(e));
        } else if (warehouse != null) {
            return B1IO.in().getItemStock(filter, warehouse, this::handleItemStock, e -> endFetchProgressDisplay(e));
        } else {
            return B1IO.in().getItemStock(filter, this::handleItemStock, e -> endFetchProgressDisplay(e));
        }
    }


    private void handleItemStock(List<ItemStock> stocks) {
        // The map is built before addItems, because prepareView and itemMatchesFilter look up each
        // listed item in it by Item equality.
        stockMap = Fn.toMap(stocks, s -> s.item);
        endFetchProgressDisplay();
        clearItems();
        addItems(Fn.map(stocks, stock -> stock.item));
    }


    @Override
    protected int listItemLayout() {
        return R.layout.list_item_itm_item;
    }


    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }


    @Override
    protected void prepareView(ListItemView<LineViews, Item> v) {
        LineViews views = v.views;
        Item item = v.item;

        views.itemCodeTextView.setText(item.code);

        // An item without a stock entry shows blank quantity fields instead of zeros.
        ItemStock stock = stockMap.get(item);
        if (stock == null) {
            views.onHandQtyTextView.setText("");
            views.committedQtyTextView.setText("");
            views.orderedQtyTextView.setText("");
            views.availableQtyTextView.setText("");

        } else {
            views.onHandQtyTextView.setText(NF.format(stock.onHand));
            views.committedQtyTextView.setText(NF.format(stock.committed));
            views.orderedQtyTextView.setText(NF.format(stock.ordered));
            views.availableQtyTextView.setText(NF.format(stock.available));
        }

        views.itemNameTextView.setText(item.displayName());
        if (Str.empty(item.barcode)) {
            views.barcodeTextView.setVisibility(View.GONE);
        } else {
            views.barcodeTextView.setVisibility(View.VISIBLE);
            views.barcodeTextView.setText(getString(R.string.itm_items_text_barcode, item.barcode));
        }

        if (Str.empty(item.foreignName)) {
            views.foreignNameTextView.setVisibility(View.GONE);
        } else {
            views.foreignNameTextView.setVisibility(View.VISIBLE);
            views.foreignNameTextView.setText(getString(R.string.itm_items_text_foreign_name, item.foreignName));
        }

        if (Str.empty(item.additionalIdentifier)) {
            views.additionalIdentifierTextView.setVisibility(View.GONE);
        } else {
            views.additionalIdentifierTextView.setVisibility(View.VISIBLE);
            views.additionalIdentifierTextView.setText(getString(R.string.itm_items_text_additional_identifier, item.additionalIdentifier));
        }

        if (Str.empty(item.supplierCatalogCode)) {
            views.supplierCatalogCodeTextView.setVisibility(View.GONE);
        } else {
            views.supplierCatalogCodeTextView.setVisibility(View.VISIBLE);
            views.supplierCatalogCodeTextView.setText(getString(R.string.itm_items_text_supplier_catalog_code, item.supplierCatalogCode));
        }
    }


    @Override
    protected void onItemClick(int position, View view, int id, Item item) {
        // The scan context is cleared so that a tapped item is never returned with a GS1 or
        // barcode from an earlier scan.
        scannedGs1 = null;
        scannedBarcode = null;
        handleSelectedItem(item);
    }


    @Override
    public void handleGS1(final GS1 gs1) {
        // The GS1 is stored before the lookup, so handleBarcodes can return it with the item. A
        // GS1 without an item barcode triggers no search.
        scannedGs1 = gs1;

        String itemCode = gs1.getItemBarcode();
        if (Str.nonempty(itemCode)) {
            Toast.showLong(this, R.string.toast_searching_barcode);
            B1IO.in().getBarcodes(itemCode, this::handleBarcodes, this::reportException);
        }
    }


    @Override
    public void handleRawTextBarcode(final String code) {
        // Until a location is fixed, a scanned code is first tried as a location code. A match
        // opens a new ItemsActivity scoped to that location, and no item search runs.
        if (location == null) {
            Location location = B1IO.in().getLocation(code);
            if (location != null) {
                startActivity(new IntentEncoder(this, ItemsActivity.class)
                    .put(LOCATION, location)
                    .finish());
                return;
            }
        }
        // A raw text scan carries no GS1, so any earlier one is dropped. The barcode is then
        // looked up as usual.
        scannedGs1 = null;
        Toast.showLong(this, R.string.toast_searching_barcode);
        B1IO.in().getBarcodes(code, this::handleBarcodes, this::reportException);
    }


    private void handleBarcodes(List<Barcode> barcodes) {
        if (barcodes.isEmpty()) {
            Alert.show(this, R.string.error_not_found_barcode);
        } else {
            // When several barcodes match, the first one is used and kept for the result.
            scannedBarcode = barcodes.get(0);
            Item item = scannedBarcode.item;
            handleSelectedItem(item);
        }
    }


    private void handleSelectedItem(Item item) {
        // A waiting caller gets the item, the GS1 and the barcode, and the last two may be null.
        // Otherwise batch items go to the batches screen before serial items are considered, and
        // other items follow the warehouse branch below.
        if (getCallingActivity() != null) {
            IntentEncoder result = new IntentEncoder()
                .put(RESULT_ITEM, item)
                .put(RESULT_GS1, scannedGs1)
                .put(RESULT_BARCODE, scannedBarcode);
            setResult(RESULT_OK, result.finish());
            finish();
        } else if (item.hasBatches) {
            // batches
            startActivity(new IntentEncoder(this, BatchesActivity.class)
                .put(ITEM, item)
                .put(WAREHOUSE, warehouse)
                .finish());
        } else if (item.hasSerials) {
            // serials
            startActivity(new IntentEncoder(this, SerialsActivity.class)
                .put(ITEM, item)
                .put(WAREHOUSE, warehouse)
                .finish());
        } else {
            // The locations screen is opened only when the warehouse uses locations and none is
            // chosen yet. Otherwise goods issue starts with the current location, which may be
            // null.
            if (warehouse.hasLocations && location == null) {
                // locations
                startActivity(new IntentEncoder(this, LocationsActivity.class)
                    .put(ITEM, item)
                    .put(WAREHOUSE, warehouse)
                    .finish());
            } else {
                // inventory goods issue
                startActivity(new IntentEncoder(this, SimpleIgeActivity.class)
                    .put(ITEM, item)
                    .put(WAREHOUSE, warehouse)
                    .put(LOCATION, location)
                    .finish());
            }
        }
    }


    @Override
    protected boolean applyNullFilter() {
        return true;
    }


    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }
}

/* vim: set expandtab: */
