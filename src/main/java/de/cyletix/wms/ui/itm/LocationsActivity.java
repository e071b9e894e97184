/*
 * Lists storage locations for the user to pick from. When an item or batch is given, each row
 * shows its stock at that location; otherwise the rows are bare locations without quantities.
 * onCreate reads the models and restriction ids from the intent. onResume loads stock or locations
 * and hands them to handleLocationStock, which drops every location whose restrictions rule it out
 * and fills the list. A tap, a typed code or a scanned label all end in
 * handleSelectedLocationStock, which either returns the location to a calling activity or opens
 * SimpleIgeActivity. The showQuantities flag is cleared only for the bare list, and it controls
 * both the quantity column and the hiding of empty stock.
 */
package de.cyletix.wms.ui.itm;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.ige.SimpleIgeActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity for receiving a location ID from the user or a location barcode
 * from a GS1 label scanner.
 */
public class LocationsActivity extends ListActivity<ListActivity.State<LocationStock>, LocationStock, LocationsActivity.LineViews> {

    // Intent extras
    public static final String ITEM = "item";
    public static final String BATCH = "batch";
    public static final String WAREHOUSE = "warehouse";
    public static final String TRANSACTION_TYPE = "transaction type";

    /**
     * These restriction ids are read only by handleLocationStock. A missing item group id reads as
     * -1 and a missing unit or unit group id as -2, and those values switch the matching check
     * off.
     */
    public static final String ITEM_GROUP_ID = "item group id";
    public static final String UNIT_ID = "unit id";
    public static final String UNIT_GROUP_ID = "unit group id";

    // Intent result extras
    public static final String RESULT_LOCATION = "location";

    // Models
    protected Item item;
    protected Batch batch;
    private Warehouse warehouse;
    private TransactionType transactionType;
    private int itemGroupId;
    private int unitId;
    private int unitGroupId;

    // Views
    private ListHeaderViews listHeader;

    // State
    private boolean showQuantities = true;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        // Get our models from the intent.
        this.item = decoder.getModel(ITEM);
        this.batch = decoder.getModel(BATCH);
        this.warehouse = decoder.getModel(WAREHOUSE);
        // With the Any default, locations marked NoEntry or NoExit still pass the filter, while
        // InternalOnly ones are dropped because Any is neither internal type.
        this.transactionType = (TransactionType) decoder.getEnum(TRANSACTION_TYPE);
        if (this.transactionType == null) {
            // Default to any transaction type when none is specified.
            this.transactionType = TransactionType.Any;
        }

        this.itemGroupId = decoder.getInt(ITEM_GROUP_ID, -1);
        this.unitId = decoder.getInt(UNIT_ID, -2);
        this.unitGroupId = decoder.getInt(UNIT_GROUP_ID, -2);

        // Setup our list header
        this.listHeader = new ListHeaderViews().init(views.listHeaderFrame);

        // Toggling the checkbox only re-runs the list filter, so itemMatchesFilter decides again
        // whether zero-quantity rows show; nothing is fetched again.
        this.listHeader.showEmptyCheckBox.setOnCheckedChangeListener((buttonView,isChecked) -> refreshFilter());
    }

    /**
     * Loading runs on every resume, so coming back from another screen reloads the list. On the
     * batch path the batch's own item and warehouse take precedence over the intent's, and the
     * overload without a warehouse is used when neither is set.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.batch != null) {
            // If we have a batch, show the stock of that batch.
            String itemCode = this.batch.item != null ? this.batch.item.code : this.item.code;
            Warehouse warehouse = this.batch.warehouse != null ? this.batch.warehouse : this.warehouse;
            if (warehouse != null) {
                startFetchProgressDisplay();
                B1IO.in().getBatchLocationStock(itemCode, this.batch.getBatchNumber(), warehouse, this::handleLocationStock, e -> endFetchProgressDisplay(e));
            } else {
                startFetchProgressDisplay();
                B1IO.in().getBatchLocationStock(itemCode, this.batch.getBatchNumber(), this::handleLocationStock, e -> endFetchProgressDisplay(e));
            }
        } else if (this.item != null) {
            // If we have an item, show its stock.
            if (this.warehouse != null) {
                startFetchProgressDisplay();
                B1IO.in().getLocationStock(this.item.code, this.warehouse,this::handleLocationStock ,e -> endFetchProgressDisplay(e));
            } else {
                startFetchProgressDisplay();
                B1IO.in().getLocationStock(this.item.code, this::handleLocationStock, e -> endFetchProgressDisplay(e));
            }
        } else {
            // Otherwise, show the complete list of locations.
            if (this.warehouse != null) {
                // getLocations returns its list directly rather than through a callback, so no
                // progress display is started on this path.
                handleLocations(B1IO.in().getLocations(this.warehouse));
            } else {
                handleLocations(B1IO.in().getLocations());

            }
        }
    }

    /**
     * Wraps plain locations as rows with quantity 0 and switches to bare-list mode. Because
     * showQuantities becomes false, itemMatchesFilter no longer hides these zero rows.
     */
    private void handleLocations(List<Location> locations) {
        showQuantities = false;
        this.listHeader.showEmptyCheckBox.setVisibility(View.GONE);
        this.listHeader.quantityTextView.setVisibility(View.GONE);
        handleLocationStock(Fn.map(locations, loc -> new LocationStock(loc, 0)));
    }

    /**
     * An entry is kept only if its location passes four checks in turn: transaction, item, unit
     * and batch. A failing check skips the entry with continue, which inside these switches moves
     * on to the next loop iteration. The list is cleared first, so each call replaces the previous
     * contents.
     */
    private void handleLocationStock(List<LocationStock> stock) {
        endFetchProgressDisplay();
        clearItems();

        List<LocationStock> result = new ArrayList<>(stock.size());
        for (LocationStock s : stock) {
            Location loc = s.location;
            if (loc == null) {
                // Skip entries without a location.
                continue;
            }

            switch (loc.transactionRestriction) {
                // A location restricted for all transactions is never listed.
                case All: continue;
                case NoEntry:
                    if (this.transactionType == TransactionType.Entry) continue;
                    break;
                case NoExit:
                    if (this.transactionType == TransactionType.Exit) continue;
                    break;
                // Example: with transactionType Exit, a NoEntry location is kept and a NoExit one
                // is skipped; an InternalOnly one is also skipped, since only InternalEntry and
                // InternalExit pass.
                case InternalOnly:
                    if (
                        this.transactionType != TransactionType.InternalEntry &&
                        this.transactionType != TransactionType.InternalExit
                    ) continue;
                    break;
            }

            switch (loc.itemRestriction) {
                // With no item given this check is skipped and item-bound locations pass.
                case SpecificItem:
                case SingleItem:
                    if (this.item != null && !this.item.code.equals(loc.itemCode)) continue;
                    break;

                case SpecificItemGroup:
                case SingleItemGroup:
                    if (this.itemGroupId != -1 && this.itemGroupId != loc.itemGroupId) continue;
                    break;

                default:
                    break;
            }

            switch (loc.unitRestriction) {
                case SpecificUnit:
                case SingleUnit:
                    // Example: unitId 5 against a location bound to unit 7 skips that location,
                    // while the default -2 lets it pass.
                    if (this.unitId != -2 && this.unitId != loc.unitId) continue;
                    break;

                case SpecificUnitGroup:
                case SingleUnitGroup:
                    if (this.unitGroupId != -2 && this.unitGroupId != loc.unitGroupId) continue;
                    break;

                default:
                    break;
            }

            // Without a batch, single-batch locations pass unchecked.
            if (loc.singleBatch && this.batch != null) {
                if (!this.batch.batchNumber.equals(loc.batchNumber)) {
                    continue;
                }
            }

            result.add(s);
        }

        addItems(result);
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_itm_locations;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_location;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, LocationStock> view) {
        LineViews lineViews = view.views;
        LocationStock locStock = view.item;

        // location is non-null here because handleLocationStock drops entries without one.
        lineViews.locationCodeTextView.setText(locStock.location.code);

        if (this.showQuantities) {
            lineViews.quantityTextView.setVisibility(View.VISIBLE);
            lineViews.quantityTextView.setText(NF.format(locStock.quantity));

        } else {
            lineViews.quantityTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean itemMatchesFilter(LocationStock item, String filterString) {
        // Zero-quantity rows are hidden only while quantities are shown and the checkbox is
        // unchecked. All other rows go on to the base text filter.
        if (this.showQuantities && item.quantity == 0 && !this.listHeader.showEmptyCheckBox.isChecked()) {
            return false;
        }

        return super.itemMatchesFilter(item, filterString);
    }

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

    @Override
    protected boolean applyNullFilter() {
        return true;
    }

    @Override
    protected void onItemClick(int position, View view, int id, LocationStock item) {
        handleSelectedLocationStock(item);
    }

    @Override
    public void handleRawTextBarcode(String text) {
        // Example: "01-A12" becomes "03-A12".
        if (Profile.prof == Profile.COATING && text.startsWith("01-")) {
            // On coating, convert 01 labels to 03 labels before the look up.
            text = "03-" + text.substring(3);
        }

        final String maybeLocId = text;
        // The loaded list is searched first, by exact location code. Only on a miss is the code
        // looked up through B1IO, and that lookup does not apply the restriction checks.
        LocationStock locStock = Fn.find(getItems(), x -> x.location.code.equals(maybeLocId));
        if (locStock != null) {
            handleSelectedLocationStock(locStock);
        } else {
            lookupLocation(text);
        }
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // GS1 labels skip the list search, and labels without a location code are ignored.
        String code = gs1.getLocationCode();
        if (code != null) {
            lookupLocation(code);
        }
    }

    /**
     * When an item is known, the stock at the found location is fetched before selecting it. The
     * stock query's error callback only closes the progress dialog, so nothing is selected in that
     * case.
     */
    private void lookupLocation(String code) {
        Location loc = B1IO.in().getLocation(code);
        if (loc == null) {
            Alert.show(this, R.string.error_not_found_location);

        } else if (this.item != null && this.batch != null) {
            showProgressDialog();
            B1IO.in().getBatchLocationStock(
                this.item.code, this.batch.getBatchNumber(), loc,
                stock -> handleLocationStockQueryResult(loc, stock),
                this::dismissProgressDialog
            );

        } else if (this.item != null) {
            showProgressDialog();
            B1IO.in().getLocationStock(this.item.code, loc, stock -> handleLocationStockQueryResult(loc, stock), this::dismissProgressDialog);

        } else {
            handleSelectedLocationStock(new LocationStock(loc, 0));
        }
    }

    /**
     * A null result is replaced by a zero-quantity entry, so a successful query always ends in a
     * selection.
     */
    private void handleLocationStockQueryResult(Location loc, LocationStock stock) {
        dismissProgressDialog();
        handleSelectedLocationStock(stock != null ? stock : new LocationStock(loc, 0));
    }

    /**
     * If a caller started this screen for a result, the entry is returned under RESULT_LOCATION
     * and the screen closes. Otherwise SimpleIgeActivity opens with the item, batch and location,
     * and this screen is not finished.
     */
    private void handleSelectedLocationStock(LocationStock locStock) {
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new IntentEncoder()
                .put(RESULT_LOCATION, locStock)
                .finish());
            finish();

        } else {
            startActivity(new IntentEncoder(this, SimpleIgeActivity.class)
                .put(ITEM, this.item)
                .put(BATCH, this.batch)
                .put("location", locStock.location)
                .finish());
        }
    }

    static class LineViews extends ViewsDeclarator {
        TextView locationCodeTextView;
        TextView quantityTextView;
    }

    private static class ListHeaderViews extends ViewsDeclarator {
        private CheckBox showEmptyCheckBox;
        private TextView quantityTextView;
    }
}
