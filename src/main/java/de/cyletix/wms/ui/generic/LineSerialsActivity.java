/*
 * Provides a screen where the operator builds the list of serial numbers for one document line,
 * passed in through the intent together with an optional open quantity and unit. Serials come in
 * from manual input, GS1 or raw barcode scans, or a picker screen. Each serial is checked against
 * the current list, looked up through B1IO and validated by checkSerial before addSerial appends
 * it. When the list changes, the remaining-quantity text is recalculated. Subclasses decide
 * whether existing serials are chosen or new ones entered, whether rows can be picked, and which
 * transaction type the location picker receives.
 */
package de.cyletix.wms.ui.generic;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.B1InputClient;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.itm.SerialsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

/**
 * Generic over the state type so subclasses can extend State. List items are Serial objects, and
 * each row is bound through LineViews.
 */
public abstract class LineSerialsActivity<S extends LineSerialsActivity.State> extends ListActivity<S, Serial, LineSerialsActivity.LineViews> {

    public static class State extends ListActivity.State<Serial> {
    }

    /**
     * Intent extra keys read in onCreate. LINE holds the line model, QUANTITY the open quantity
     * (when absent it defaults to -1, which hides the remaining-quantity text), and UNIT the unit
     * that quantity is expressed in.
     */
    public static final String LINE = "line";
    public static final String QUANTITY = "quantity";
    public static final String UNIT = "unit";

    /**
     * Optional extra whose non-empty value is prefilled into the serial input field.
     */
    public static final String SERIAL_NUMBER = "serial number";

    /**
     * Result extra key under which finishWithItems returns the serial list.
     */
    public static final String RESULT_SERIALS = "serials";

    /**
     * Request codes compared in onActivityResult to tell serial-picker results from
     * location-picker results.
     */
    private final int REQUEST_SERIAL = genInt();
    private final int REQUEST_LOCATION = genInt();

    protected Line<?> line;

    protected HeaderViews header;

    /**
     * Stays -1 when the caller passed no quantity; updateRemainingQuantity treats that value as
     * "nothing to display".
     */
    private double openQuantity;

    /**
     * May be null. Then the line's unit name is displayed, and null is what Unit.convert receives
     * as the target unit.
     */
    private Unit unit;

    /**
     * Row views of list_item_line_serial, filled per serial by prepareView.
     */
    public static class LineViews extends ViewsDeclarator {
        TextView serialNumberTextView;
        TextView manufacturerNumberTextView;
        TextView lotNumberTextView;
        TextView detailsTextView;

        TextView filmWidthTextView;
        TextView filmLengthTextView;
        TextView filmHeightTextView;

        public CheckBox pickedCheckBox;
        public TextView locationTextView;

        protected LineViews() {
        }
    }

    private static class ListHeaderViews extends ViewsDeclarator {
        private TextView pickedTextView;
    }

    /**
     * Views of header_line_serials: the item caption plus the manual input fields for serial, lot
     * and location.
     */
    public static class HeaderViews extends ViewsDeclarator {

        TextView itemCodeTextView;
        TextView itemNameTextView;

        EditText serialNumberEditText;
        EditText lotNumberEditText;

        public Button generateSerialButton;
        ProgressBar generateSerialProgressBar;

        EditText locationCodeEditText;
        public ConstraintLayout locationLayout;
        TextView remainingQuantityTextView;

        ConstraintLayout serialInputFieldsLayout;
        TextInputLayout lotNumberInputLayout;

        protected HeaderViews() {
        }
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_line_serials;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_line_serials;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_line_serial;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    /**
     * Optional texts are hidden when empty so rows without manufacturer, lot or details data take
     * no space.
     */
    @Override
    protected void prepareView(ListItemView<LineViews, Serial> ui) {
        LineViews v = ui.views;
        Serial serial = ui.item;

        v.serialNumberTextView.setText(serial.serialNumber);

        if (Str.empty(serial.manufacturerNumber)) {
            v.manufacturerNumberTextView.setVisibility(View.GONE);
        } else {
            v.manufacturerNumberTextView.setVisibility(View.VISIBLE);
            v.manufacturerNumberTextView.setText(getString(R.string.itm_serials_text_manufacturer_number, serial.manufacturerNumber));
        }

        if (Str.empty(serial.lotNumber)) {
            v.lotNumberTextView.setVisibility(View.GONE);
        } else {
            v.lotNumberTextView.setVisibility(View.VISIBLE);
            v.lotNumberTextView.setText(getString(R.string.itm_serials_text_lot_number, serial.lotNumber));
        }

        if (Str.empty(serial.details)) {
            v.detailsTextView.setVisibility(View.GONE);
        } else {
            v.detailsTextView.setVisibility(View.VISIBLE);
            v.detailsTextView.setText(getString(R.string.itm_serials_text_details, serial.details));
        }

        // The picked checkbox only appears when the subclass enables picking. Otherwise isPicked
        // is not shown at all.
        if (supportPicking()) {
            v.pickedCheckBox.setVisibility(View.VISIBLE);
            v.pickedCheckBox.setChecked(serial.isPicked);
        } else {
            v.pickedCheckBox.setVisibility(View.GONE);
        }

        // Film dimensions are shown only under the FILM profile.
        if (Profile.prof == Profile.FILM) {
            v.filmWidthTextView.setVisibility(View.VISIBLE);
            v.filmLengthTextView.setVisibility(View.VISIBLE);
            v.filmHeightTextView.setVisibility(View.VISIBLE);

            v.filmWidthTextView.setText(getString(R.string.itm_serials_text_film_width, serial.filmWidth));
            v.filmLengthTextView.setText(getString(R.string.itm_serials_text_film_length, serial.filmLength));
            v.filmHeightTextView.setText(getString(R.string.itm_serials_text_film_height, serial.filmHeight));
        } else {
            v.filmWidthTextView.setVisibility(View.GONE);
            v.filmLengthTextView.setVisibility(View.GONE);
            v.filmHeightTextView.setVisibility(View.GONE);
        }

        if (serial.location == null) {
            v.locationTextView.setVisibility(View.GONE);
        } else {
            v.locationTextView.setVisibility(View.VISIBLE);
            v.locationTextView.setText(serial.location.code);
        }
    }

    /**
     * Tapping a row toggles isPicked only in picking mode. This changes which serials
     * getRemainingQuantity counts.
     */
    @Override
    protected void onItemClick(int position, View view, int index, Serial item) {
        if (supportPicking()) {
            item.isPicked = !item.isPicked;
            refreshList();
        }
    }

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    /**
     * The header must be bound before the line is decoded, because every later step writes into
     * header views. The LINE extra must be present, since line.item is dereferenced right away.
     */
    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        header = new HeaderViews().init(views.headerFrame);
        setAllEditTexts(header.getEditTexts());
        line = decoder.getModel(LINE);
        openQuantity = decoder.getDouble(QUANTITY, -1);
        unit = decoder.getModel(UNIT);

        header.itemCodeTextView.setText(line.item.code);

        // Prefers the item name stored on the base line, when there is one, over the line's own
        // display name.
        if (line.baseLine != null) {
            header.itemNameTextView.setText(line.baseLine.itemName);
        } else {
            header.itemNameTextView.setText(line.itemDisplayName());
        }

        views.filterLayout.setVisibility(View.GONE);
        views.topButton.setVisibility(View.VISIBLE);
        views.bottomButton.setVisibility(View.VISIBLE);
        views.bottomButton.setText(R.string.done);

        String knownSerialNumber = decoder.getString(SERIAL_NUMBER);
        if (Str.nonempty(knownSerialNumber)) {
            header.serialNumberEditText.setText(knownSerialNumber);
        }

        // In existing-serials mode the manual input fields are hidden, because the top button
        // opens the serial picker instead.
        if (useExistingSerials()) {
            header.serialInputFieldsLayout.setVisibility(View.GONE);
        } else {
            if (!Options.opts.serialDetailsEnabled) {
                header.lotNumberInputLayout.setVisibility(View.GONE);
            }

            if (!line.useLocations()) {
                header.locationLayout.setVisibility(View.GONE);
            }
        }

        views.topButton.setText(R.string.line_serials_button_add);

        ListHeaderViews listHeader = new ListHeaderViews().init(views.listHeaderFrame);
        if (supportPicking()) {
            listHeader.pickedTextView.setVisibility(View.VISIBLE);
        } else {
            listHeader.pickedTextView.setVisibility(View.GONE);
        }

        // Modal multiple choice starts the action mode whose menu deletes the checked serials.
        views.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    /**
     * Focus goes to the serial field only when the list is empty and new serials are typed in.
     * Otherwise no field is focused.
     */
    @Override
    protected EditText firstActiveEditText() {
        if (getItems().isEmpty() && !useExistingSerials()) {
            return header.serialNumberEditText;
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.actions_add_serials, menu);
        return true;
    }

    /**
     * Every action item leads to the same delete prompt. Only after confirmation are the checked
     * serials removed and the selection cleared.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Alert.prompt(this, R.string.prompt_delete_selections, () -> {
            removeItems(getCheckedItems());
            uncheckAllItems();
        });
        return true;
    }

    /**
     * Seeds the list with the serials already stored on the line.
     */
    @Override
    protected void onFirstCreate(IntentDecoder decoder) {
        super.onFirstCreate(decoder);

        addItems(line.serials);
    }

    /**
     * With a non-empty list, the largest listed serial by String.compareTo is used with no server
     * call. For example, 100 and 105 listed gives 105, and 106 is suggested.
     */
    public void onClickGenerateSerialButton(View view) {
        if (!getItems().isEmpty()) {
            String newSerial = getItem(0).serialNumber;

            for (Serial serial : getItems()) {
                if (serial.serialNumber.compareTo(newSerial) > 0) {
                    newSerial = serial.serialNumber;
                }
            }

            handleMaxSerial(newSerial, null);
        } else {
            // For an empty list the maximum is fetched from the server. The buttons stay disabled
            // until handleMaxSerial re-enables them on success or error.
            header.generateSerialButton.setEnabled(false);
            header.generateSerialProgressBar.setVisibility(View.VISIBLE);

            views.topButton.setEnabled(false);
            views.bottomButton.setEnabled(false);

            B1IO.in().getMaxSerialForItem(line.item.code,
                    newSerial -> handleMaxSerial(newSerial, null),
                    ex -> handleMaxSerial(null, ex));
        }
    }

    /**
     * Both server callbacks and the local path end here. The UI is restored first, so the buttons
     * become usable again even when an error follows.
     */
    private void handleMaxSerial(String newSerial, Exception ex) {
        header.generateSerialProgressBar.setVisibility(View.GONE);
        header.generateSerialButton.setEnabled(true);

        views.topButton.setEnabled(true);
        views.bottomButton.setEnabled(true);

        if (ex != null) {
            reportException(ex);
        } else {
            // A null or non-numeric maximum makes parseLong throw NumberFormatException, which is
            // shown as an alert instead of a suggestion.
            try {
                long nextSerialNumber = Long.parseLong(newSerial) + 1;
                header.serialNumberEditText.setText(NF.format(nextSerialNumber));
            } catch (NumberFormatException e) {
                Alert.show(this, R.string.line_serials_alert_non_numeric_serial);
            }
        }
    }

    @Override
    public void onClickTopButton(View view) {
        if (useExistingSerials()) {
            startSerialsActivity();
        } else {
            tryAddNewSerial(null);
        }
    }

    /**
     * The picker is limited to the line's item and warehouse. Its chosen serial returns under
     * REQUEST_SERIAL.
     */
    private void startSerialsActivity() {
        startActivityForResult(new IntentEncoder(this, SerialsActivity.class)
                .put("item", line.item)
                .put("warehouse", line.warehouse)
                .put("filter committed", true)
                .finish(), REQUEST_SERIAL);
    }

    /**
     * Confirming the last input field submits the entry as if the add button were pressed.
     */
    @Override
    protected void onFieldsDone() {
        super.onFieldsDone();

        tryAddNewSerial(null);
    }

    /**
     * An empty lot field becomes null rather than an empty string.
     */
    private void tryAddNewSerial(Runnable after) {
        tryAddNewSerial(
                header.serialNumberEditText.getText().toString(),
                header.lotNumberEditText.length() > 0 ? header.lotNumberEditText.getText().toString() : null,
                after
        );
    }

    /**
     * Checks run in order: serial present, then a location entered and resolvable when the line
     * uses locations, then the asynchronous checkSerial. Any failure shows an alert and skips
     * "after".
     */
    private void tryAddNewSerial(String serialNumber, String lotNumber, Runnable after) {
        if (serialNumber.length() == 0) {
            Alert.show(this, R.string.error_inputs);
            return;
        }

        final Location location;
        if (!line.useLocations()) {
            location = null;
        } else {
            final String locationCode = header.locationCodeEditText.getText().toString();
            if (Str.empty(locationCode)) {
                Alert.show(this, R.string.error_input_location);
                return;
            }

            // The location lookup returns its result directly, while the serial lookup in
            // checkSerial uses callbacks.
            B1InputClient b1 = B1IO.in();

            location = b1.getLocation(locationCode);
            if (location == null) {
                Alert.show(this, R.string.error_not_found_location);
                return;
            }
        }

        checkSerial(serialNumber, serial -> {
            // The new Serial is built from the typed input, not from the looked-up serial passed
            // to the callback.
            Serial newSerial = new Serial();
            newSerial.serialNumber = serialNumber;
            newSerial.lotNumber = lotNumber;
            newSerial.item = line.item;
            newSerial.warehouse = line.warehouse;

            // The location is attached only when the line uses locations. The item, the stock unit
            // and a quantity of 1.0 are set because each serial is one stock unit at that
            // location.
            if (location != null) {
                newSerial.location = new Location(location);
                newSerial.location.item = line.item;
                newSerial.location.unit = line.item.unitStock;
                newSerial.location.assignedQuantity = 1.0;
            }

            addSerial(newSerial);

            // Runs the optional continuation, which onClickBottomButton uses to finish only after
            // the serial was added.
            Util.run(after);
        });
    }

    /**
     * A serial number already in the list is rejected with a toast and the field is cleared,
     * without any server request.
     */
    private void checkSerial(String serialNumber, ResultHandler<Serial> then) {
        if (Fn.exists(getItems(), s -> s.serialNumber.equals(serialNumber))) {
            Toast.showShort(this, R.string.error_input_serial_duplicate);
            header.serialNumberEditText.setText(null);
            return;
        }

        startTopButtonProgressDisplay();

        // With global serials the lookup uses the number alone, otherwise the item code and the
        // number. Lookup errors end the progress display and pass the exception to
        // endTopButtonProgressDisplay.
        if (Options.opts.globalSerials) {
            B1IO.in().getGlobalSerial(serialNumber,
                    serial -> {
                        endTopButtonProgressDisplay(null);

                        // The looked-up serial may be null when nothing was found.
                        // checkSerial(Serial) decides whether that is acceptable.
                        if (checkSerial(serial)) {
                            then.run(serial);
                        }
                    },
                    this::endTopButtonProgressDisplay);
        } else {
            B1IO.in().getSerial(line.item.code, serialNumber,
                    serial -> {
                        endTopButtonProgressDisplay(null);

                        if (checkSerial(serial)) {
                            then.run(serial);
                        }
                    },
                    this::endTopButtonProgressDisplay);
        }
    }

    /**
     * A found serial of another item is always rejected, even when the existence check is off. A
     * null serial passes that first test.
     */
    private boolean checkSerial(Serial serial) {
        if (serial != null && !serial.item.equals(line.item)) {
            Alert.show(this, R.string.error_input_scanned_wrong_item);
            return false;
        }

        if (!performExistenceCheck()) {
            return true;
        }

        // The condition reads as null OR (not on hand AND stock queryable). A missing serial is
        // always rejected, but the on-hand flag only counts when stock can be queried.
        if (useExistingSerials()) {
            // serial must be on hand

            if (serial == null || !serial.isOnHand && B1IO.canQueryStock()) {
                Alert.show(this, R.string.error_input_serial_unavailable);
                return false;
            }

            // serial is non-null here, because the null case returned above. An unknown warehouse
            // is accepted.
            if (serial.warehouse != null && !serial.warehouse.equals(line.warehouse)) {
                Alert.show(this, R.string.error_input_serial_not_in_whs);
                return false;
            }
        } else {
            // serial must not be on hand

            if (serial != null && serial.isOnHand) {
                Alert.show(this, R.string.error_input_serial_on_hand);
                return false;
            }
        }

        return true;
    }

    /**
     * Serials from the picker reach this method without the number check in checkSerial, so
     * contains is the duplicate guard for them.
     */
    private void addSerial(Serial newSerial) {
        if (getItems().contains(newSerial)) {
            Toast.showShort(this, R.string.error_input_serial_duplicate);
            return;
        }

        // New serials start as picked, so in picking mode they count toward the remaining quantity
        // at once.
        newSerial.isPicked = true;
        addItem(newSerial);

        state.hasUnsavedData = true;

        // The serial field is cleared only when visible. It is hidden in existing-serials mode.
        if (header.serialNumberEditText.isShown()) {
            header.serialNumberEditText.setText("");
            header.serialNumberEditText.requestFocus();
        }
    }

    @Override
    protected boolean canDeleteListItem(int position, Serial item) {
        return true;
    }

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

    @Override
    protected Serial createNewListItem() {
        return new Serial();
    }

    /**
     * The picker is scoped to the line's item and warehouse and gets the subclass's transaction
     * type. The result arrives under REQUEST_LOCATION.
     */
    public void onClickLocationButton(View view) {
        startActivityForResult(new IntentEncoder(this, LocationsActivity.class)
                .put("item", line.item)
                .put("warehouse", line.warehouse)
                .put("transaction type", getTransactionType())
                .finish(), REQUEST_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder decoder) {
        super.onActivityResult(requestCode, resultCode, decoder);

        // Cancelled picker results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_SERIAL) {
            Serial serial = decoder.getModel("serial");
            addSerial(serial);
        } else if (requestCode == REQUEST_LOCATION) {
            LocationStock location = decoder.getModel("location");
            // Only the location code is filled in. It is resolved and validated later, when
            // tryAddNewSerial runs.
            header.locationCodeEditText.setText(location.location.code);
        }
    }

    @Override
    protected void afterItemsChanged() {
        super.afterItemsChanged();

        updateRemainingQuantity();
    }

    /**
     * Hidden when the open quantity was not passed. Otherwise shown in the given unit, or in the
     * line's unit when none was given.
     */
    private void updateRemainingQuantity() {
        if (openQuantity == -1) {
            header.remainingQuantityTextView.setVisibility(View.GONE);
            return;
        }

        double remaining = getRemainingQuantity();
        String unitName = unit != null ? unit.name : line.getUnitName();
        header.remainingQuantityTextView.setText(getString(R.string.line_serials_text_remaining_qty, NF.format(remaining, unitName)));
    }

    /**
     * Counts picked serials in picking mode and all serials otherwise. The count is converted from
     * the item's stock unit into unit. For example, open 10 with 3 of 5 serials picked and a
     * one-to-one conversion gives 7.
     */
    protected double getRemainingQuantity() {
        List<Serial> serials = getItems();
        int numSerials;
        if (supportPicking()) {
            numSerials = Fn.count(serials, s -> s.isPicked);
        } else {
            numSerials = serials.size();
        }
        return openQuantity - Unit.convert(numSerials, line.item.unitStock, unit);
    }

    /**
     * Returns the given serial list under RESULT_SERIALS and closes the screen.
     */
    @Override
    public void finishWithItems(List<Serial> items) {
        setResult(RESULT_OK, new IntentEncoder()
                .put(RESULT_SERIALS, items)
                .finish());
        finish();
    }

    /**
     * A serial still sitting in the input field is added first, and only on success does the
     * inherited bottom-button handling run. When a location is required but empty, the press does
     * nothing.
     */
    @Override
    public void onClickBottomButton(View view) {
        if (header.serialNumberEditText.length() > 0) {
            if (!line.useLocations() || header.locationCodeEditText.length() > 0) {
                tryAddNewSerial(() -> LineSerialsActivity.super.onClickBottomButton(view));
            } else {
                // we have a scanned serial number but no location -> don't move on to the next activity
            }
        } else {
            super.onClickBottomButton(view);
        }
    }

    /**
     * Scans without a serial number are ignored. Without a GTIN, or with global serials, the item
     * check on the barcode is skipped.
     */
    @Override
    public void handleGS1(GS1 gs1) {
        String gtin = gs1.getItemBarcode();
        String serialNumber = gs1.getSerialNumber();
        String lotNumber = gs1.getBatchNumber();

        if (Str.empty(serialNumber)) {
            return;
        }

        if (Str.empty(gtin) || Options.opts.globalSerials) {
            handleGS1Serial(serialNumber, lotNumber);
        } else {
            startTopButtonProgressDisplay();

            // The GTIN must resolve to at least one barcode, and one of them must belong to the
            // line's item, before the serial is handled.
            B1IO.in().getBarcodes(gtin,
                    barcodes -> {
                        endTopButtonProgressDisplay(null);

                        if (barcodes.isEmpty()) {
                            Alert.show(this, R.string.error_not_found_barcode);
                            return;
                        }

                        if (!Fn.exists(barcodes, b -> b.item.equals(line.item))) {
                            Alert.show(LineSerialsActivity.this, R.string.error_input_scanned_wrong_item);
                            return;
                        }

                        handleGS1Serial(serialNumber, lotNumber);
                    },
                    this::endTopButtonProgressDisplay);
        }
    }

    /**
     * In picking mode a scan matching a listed serial only marks it picked. When a location is
     * required but not entered yet, the scan just fills the fields so the entry can wait for the
     * location.
     */
    private void handleGS1Serial(String serialNumber, String lotNumber) {
        if (supportPicking() && maybePickScannedSerial(serialNumber)) {
            return;
        }

        if (useExistingSerials()) {
            checkSerial(serialNumber, this::addSerial);
        } else if (line.useLocations() &&
                header.locationCodeEditText.length() == 0) {
            header.serialNumberEditText.setText(serialNumber);
            header.lotNumberEditText.setText(lotNumber);
        } else {
            tryAddNewSerial(serialNumber, lotNumber, null);
        }
    }

    /**
     * When the line uses locations, each scan is looked up as a location first. Codes that resolve
     * fill the location field. Otherwise the serial field is filled, then the lot field (if
     * enabled), and after that the serial field is overwritten.
     */
    @Override
    public void handleRawTextBarcode(String code) {
        if (supportPicking() && maybePickScannedSerial(code)) {
            return;
        }

        if (useExistingSerials()) {
            checkSerial(code, this::addSerial);
        } else {
            if (line.useLocations() && B1IO.in().getLocation(code) != null) {
                header.locationCodeEditText.setText(code);
            } else {
                if (header.serialNumberEditText.length() == 0) {
                    header.serialNumberEditText.setText(code);
                } else if (Options.opts.serialDetailsEnabled && header.lotNumberEditText.length() == 0) {
                    header.lotNumberEditText.setText(code);
                } else {
                    header.serialNumberEditText.setText(code);
                }
            }

            // focus the next empty field, or add the serial once all fields are filled
            if (header.serialNumberEditText.length() == 0) {
                header.serialNumberEditText.requestFocus();
            } else if (Options.opts.serialDetailsEnabled && header.lotNumberEditText.length() == 0) {
                header.lotNumberEditText.requestFocus();
            } else if (line.useLocations() && header.locationCodeEditText.length() == 0) {
                header.locationCodeEditText.requestFocus();
            } else {
                tryAddNewSerial(null);
            }
        }
    }

    /**
     * Marks the first listed serial with that number as picked and scrolls to it. Unlike a row
     * tap, it never unpicks. Returns false when there is no match, so the caller goes on to add
     * the scan.
     */
    private boolean maybePickScannedSerial(String serialNumber) {
        Serial match = null;
        int matchIndex = -1;

        int i = 0;
        for (Serial serial : getItems()) {
            if (serial.serialNumber.equals(serialNumber)) {
                match = serial;
                matchIndex = i;
                break;
            }
            i++;
        }

        if (match == null) {
            return false;
        }

        match.isPicked = true;
        refreshList();
        scrollTo(matchIndex);
        return true;
    }

    /**
     * Passed to the location picker so it can filter locations for the transaction.
     */
    protected abstract TransactionType getTransactionType();

    /**
     * Default without picking: checkboxes are hidden, and every listed serial counts toward the
     * remaining quantity.
     */
    protected boolean supportPicking() {
        return false;
    }

    /**
     * True means serials are chosen from stock (picker, on-hand rules). False means new serials
     * are typed or scanned (manual fields, not-on-hand rule).
     */
    protected abstract boolean useExistingSerials();

    /**
     * Returning false skips the on-hand and warehouse rules in checkSerial(Serial). The wrong-item
     * rule still applies.
     */
    protected boolean performExistenceCheck() {
        return true;
    }

    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }
}
