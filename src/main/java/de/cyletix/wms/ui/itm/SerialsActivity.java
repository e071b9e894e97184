/*
 * Lists the serial numbers of one item and routes the one the user taps or scans onward. The list
 * comes from the intent when SERIALS is set; otherwise it is fetched from B1IO, scoped to the
 * warehouse when one is given. Fetched lists can drop committed serials. Scans are matched against
 * the loaded list only, and onSelectedSerial then returns the serial, opens SerialDetailsActivity
 * or opens SimpleIgeActivity. Rows show manufacturer, lot, details and film lines only when they
 * have values, plus either the location or the warehouse.
 */
package de.cyletix.wms.ui.itm;

import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.ige.SimpleIgeActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

/**
 * An activity for displaying and selecting a serial number from a list.
 */
public class SerialsActivity extends ListActivity<ListActivity.State<Serial>, Serial, SerialsActivity.LineViews> {

    // Intent Extras
    public static final String ITEM = "item";
    /**
     * A list passed here replaces the fetch in onResume and is shown as given, without the
     * committed filter.
     */
    public static final String SERIALS = "serials";
    public static final String WAREHOUSE = "warehouse";
    /**
     * When true, committed serials are left out of fetched lists and the header's committed label
     * is hidden.
     */
    public static final String FILTER_COMMITTED = "filter committed";

    public static final String RESULT_SERIAL = "serial";

    // Models
    protected Item item;
    private Warehouse warehouse;
    private List<Serial> serials;
    private boolean filterCommitted;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        // Get our models from the intent.
        this.item = decoder.getModel(ITEM);
        this.warehouse = decoder.getModel(WAREHOUSE);
        this.serials = decoder.getModelList(SERIALS);
        this.filterCommitted = decoder.getBoolean(FILTER_COMMITTED, false);

        ListHeaderViews headerViews = new ListHeaderViews().init(views.listHeaderFrame);

        // The intent must carry an item: its code and name fill the header, and its code is used
        // for every fetch.
        headerViews.itemCodeTextView.setText(getString(R.string.itm_serials_text_item_code, item.code));
        headerViews.itemNameTextView.setText(item.displayName());
        // The warehouse line appears only when the list is limited to one warehouse.
        if (warehouse == null) {
            headerViews.warehouseTextView.setVisibility(View.GONE);
        } else {
            headerViews.warehouseTextView.setVisibility(View.VISIBLE);
            String warehouseStr = warehouse.displayString();
            headerViews.warehouseTextView.setText(getString(R.string.warehouse_x, warehouseStr));
        }

        if (this.filterCommitted) {
            headerViews.isCommittedTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress display starts on every path. It ends at once when the list came with the
        // intent; on the fetch paths it ends in handleSerials or in the error callback.
        startFetchProgressDisplay();
        if (this.serials != null) {
            endFetchProgressDisplay();
            clearItems();
            addItems(this.serials);
        } else if (warehouse != null) {
            B1IO.in().getSerials(item.code, warehouse, this::handleSerials, e -> endFetchProgressDisplay(e));
        } else {
            B1IO.in().getSerials(item.code, this::handleSerials, e -> endFetchProgressDisplay(e));
        }
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_itm_serials;
    }

    /**
     * Each fetch replaces the list contents. With filterCommitted set, only serials whose
     * isCommitted is false are added.
     */
    private void handleSerials(List<Serial> serials) {
        endFetchProgressDisplay();
        clearItems();
        if (this.filterCommitted) {
            addItems(Fn.filter(serials, i -> !i.isCommitted));
        } else {
            addItems(serials);
        }
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_itm_serial;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, Serial> view) {
        LineViews itemViews = view.views;
        Serial serial = view.item;

        itemViews.serialNumberTextView.setText(serial.serialNumber);

        if (serial.isCommitted) {
            itemViews.isCommittedTextView.setVisibility(View.VISIBLE);
        } else {
            itemViews.isCommittedTextView.setVisibility(View.GONE);
        }

        // Each optional line is shown only when its value is non-empty, with a string resource
        // supplying its label.
        if (Str.empty(serial.manufacturerNumber)) {
            itemViews.manufacturerNumberTextView.setVisibility(View.GONE);
        } else {
            itemViews.manufacturerNumberTextView.setVisibility(View.VISIBLE);
            itemViews.manufacturerNumberTextView.setText(getString(R.string.itm_serials_text_manufacturer_number, serial.manufacturerNumber));
        }

        if (Str.empty(serial.lotNumber)) {
            itemViews.lotNumberTextView.setVisibility(View.GONE);
        } else {
            itemViews.lotNumberTextView.setVisibility(View.VISIBLE);
            itemViews.lotNumberTextView.setText(getString(R.string.itm_serials_text_lot_number, serial.lotNumber));
        }

        if (Str.empty(serial.details)) {
            itemViews.detailsTextView.setVisibility(View.GONE);
        } else {
            itemViews.detailsTextView.setVisibility(View.VISIBLE);
            itemViews.detailsTextView.setText(getString(R.string.itm_serials_text_details, serial.details));
        }

        // Only FILM shows the film lines, and only those that have values; every other profile
        // hides all three.
        if (Profile.prof == Profile.FILM) {
            if (Str.nonempty(serial.filmWidth)) {
                itemViews.filmWidthTextView.setVisibility(View.VISIBLE);
                itemViews.filmWidthTextView.setText(getString(R.string.itm_serials_text_film_width, serial.filmWidth));
            } else {
                itemViews.filmWidthTextView.setVisibility(View.GONE);
            }

            if (Str.nonempty(serial.filmLength)) {
                itemViews.filmLengthTextView.setVisibility(View.VISIBLE);
                itemViews.filmLengthTextView.setText(getString(R.string.itm_serials_text_film_length, serial.filmLength));
            } else {
                itemViews.filmLengthTextView.setVisibility(View.GONE);
            }

            if (Str.nonempty(serial.filmHeight)) {
                itemViews.filmHeightTextView.setVisibility(View.VISIBLE);
                itemViews.filmHeightTextView.setText(getString(R.string.itm_serials_text_film_height, serial.filmHeight));
            } else {
                itemViews.filmHeightTextView.setVisibility(View.GONE);
            }
        } else {
            itemViews.filmWidthTextView.setVisibility(View.GONE);
            itemViews.filmLengthTextView.setVisibility(View.GONE);
            itemViews.filmHeightTextView.setVisibility(View.GONE);
        }

        // The location code is shown only when the serial's warehouse uses locations and a
        // location is set; otherwise the warehouse is shown. serial.warehouse must be non-null
        // here.
        if (!serial.warehouse.hasLocations || serial.location == null) {
            String warehouse = serial.warehouse.displayString();
            itemViews.locationTextView.setText(getString(R.string.warehouse_x, warehouse));
        } else {
            String location = serial.location.code;
            itemViews.locationTextView.setText(getString(R.string.itm_serials_text_location, location));
        }
    }

    @Override
    protected void onItemClick(int position, View view, int id, Serial serial) {
        onSelectedSerial(serial);
    }

    @Override
    public void handleRawTextBarcode(String text) {
        // The whole scanned text is taken as the serial number, without parsing.
        handleScannedSerialNumber(text);
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // GS1 labels without a serial number are ignored without an alert.
        String sn = gs1.getSerialNumber();
        if (Str.nonempty(sn)) {
            handleScannedSerialNumber(sn);
        }
    }

    protected void handleScannedSerialNumber(String sn) {
        // Matching uses exact equality against the loaded list only. A serial not in that list,
        // including one removed by the committed filter, gives the not-found alert.
        Serial serial = Fn.find(getItems(), x -> x.serialNumber.equals(sn));

        if (serial == null) {
            Alert.show(this, R.string.error_not_found_serial_number);

        } else {
            onSelectedSerial(serial);
        }
    }

    protected void onSelectedSerial(Serial serial) {
        // When there is a calling activity, we return the selected item (RESULT_SERIAL Intent Extra) as
        // the result of the current Intent. The user is sent back to the requesting Activity (Intent).
        // When Options.opts.serialDetailsEnabled is set, this selected serial goes to the serial details
        // screen. Otherwise, this serial goes to the SimpleIgeActivity together with its item and warehouse.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new IntentEncoder().put(RESULT_SERIAL, serial).finish());
            finish();

        } else if (Options.opts.serialDetailsEnabled) {
            startActivity(new IntentEncoder(this, SerialDetailsActivity.class).put(SerialDetailsActivity.SERIAL, serial).finish());

        } else {
            // The serial's own warehouse is passed, not the intent's, so it is set even when the
            // list covered every warehouse.
            startActivity(new IntentEncoder(this, SimpleIgeActivity.class)
                    .put(ITEM, this.item)
                    .put(WAREHOUSE, serial.warehouse)
                    .put("serial", serial)
                    .finish());
        }
    }

    private static class ListHeaderViews extends ViewsDeclarator {
        TextView itemCodeTextView;
        TextView itemNameTextView;
        TextView warehouseTextView;
        TextView isCommittedTextView;
    }

    static class LineViews extends ViewsDeclarator {
        TextView serialNumberTextView;
        TextView isCommittedTextView;
        TextView manufacturerNumberTextView;
        TextView lotNumberTextView;
        TextView detailsTextView;
        TextView filmWidthTextView;
        TextView filmLengthTextView;
        TextView filmHeightTextView;
        TextView locationTextView;
    }
}
