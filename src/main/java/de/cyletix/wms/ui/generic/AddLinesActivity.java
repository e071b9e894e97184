/*
 * Builds the list of lines for a new document and then hands them to a document editor activity.
 * On first creation the list is seeded from one of these, in order: saved lines, base lines passed
 * in, or the lines and text lines of a base document fetched asynchronously. Lines then grow
 * through scans, the item picker or a per-line options dialog, and most of these paths open a
 * quantity input activity. Its result is merged into the line recorded in State.selectedLineIndex,
 * into a matching line, or added as a new line. Subclasses supply the activity classes, the
 * default unit, base-document loading and line creation.
 */
package de.cyletix.wms.ui.generic;

import android.content.Intent;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BpType;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.base.WebViewActivity;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.ActivityCaller;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Base Activity for adding lines to a document.
 *
 * @param <S> State type (from ListActivity).
 * @param <D> Document type.
 * @param <L> Line type.
 * @param <V> Views declarator type.
 */
public abstract class AddLinesActivity<S extends AddLinesActivity.State<L>, D extends Document, L extends Line<D>, V extends ViewsDeclarator>
    extends LinesActivity<S, D, L, V> {

    /**
     * Intent key for a list of lines to build on; onCreate reads it only when no base document is
     * set.
     */
    public static final String BASE_LINES = "base doc lines";
    /**
     * Intent key for the business partner, read only without a base document; the same key carries
     * the partner on to the document editor.
     */
    public static final String BUSINESS_PARTNER = "business partner";

    /**
     * Intent key for attachments, read on first creation and passed on unchanged to the document
     * editor together with any later edits.
     */
    public static final String ATTACHMENTS = "attachments";

    /**
     * Intent key for previously saved lines; when present they take priority over base lines and
     * the base document in onFirstCreate.
     */
    public static final String SAVED_LINES = "saved lines";

    /**
     * State kept for the screen; scannedWarehouse and scannedLocation are set by scans, and each
     * of the two scan handlers clears the other.
     */
    public static class State<L extends Line<?>> extends ListActivity.State<L> {

        /**
         * Warehouse from the last raw scan that matched a warehouse code; continueHandleBarcode
         * and handleItemsActivityResult use it as the fixed warehouse for later items.
         */
        public Warehouse scannedWarehouse;
        public Location scannedLocation;

        /**
         * Index of the line that the pending child activity edits, or -1 when the quantity input
         * result should create or match a line instead; onActivityResult reads it back.
         */
        public int selectedLineIndex;

        /**
         * Attachments for the document; the attachments activity result replaces the whole list
         * rather than appending to it.
         */
        public final List<B1Attachment> attachments = new ArrayList<>();

    }

    /**
     * Request codes for startActivityForResult, each matched against requestCode in
     * onActivityResult.
     */
    protected final int REQUEST_INPUT = genInt();
    private final int REQUEST_EDIT_DOC = genInt();
    protected final int REQUEST_ITEM = genInt();
    private final int REQUEST_BATCHES = genInt();
    private final int REQUEST_SERIALS = genInt();
    private final int REQUEST_LOCATIONS = genInt();

    protected final int REQUEST_ATTACHMENTS = genInt();

    /**
     * Taken from the base document when one exists, otherwise from the intent; used to prefer
     * supplier barcodes, as the cheese supplier code and in outgoing intents.
     */
    protected BusinessPartner businessPartner;
    /**
     * Stays null while a base document's lines are still loading, which handleBarcode uses to ask
     * the user to wait instead of accepting the scan.
     */
    protected List<? extends Line<?>> baseLines;
    /**
     * Last GS1 scan; raw text scans reset it to null so handleGlobalSerial and
     * continueHandleBarcode do not reuse quantities or locations from an older label.
     */
    protected GS1 scannedGS1Data;

    /**
     * Set when the screen starts with no lines and no base data; onResume consumes it once to open
     * the line editor directly.
     */
    private boolean startLineEditorAfterStart;

    private final QuantityDialog quantityDialog = new QuantityDialog();
    /**
     * Opens the items activity after a warehouse or location scan; its result arrives in
     * handleItemsActivityResult.
     */
    private final ActivityCaller itemsActivityCaller = registerActivityCaller(ItemsActivity.class, this::handleItemsActivityResult);
    /**
     * Handle of the newest barcode or serial lookup; each new scan asks the previous lookup to
     * cancel before starting its own.
     */
    private AsyncHandle<?> barcodeAsyncHandle;

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    /**
     * Runs before onFirstCreate, so businessPartner and baseLines are already set when the
     * first-creation seeding reads baseLines.
     */
    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        if (baseDoc != null) {
            businessPartner = baseDoc.businessPartner;
        } else {
            businessPartner = decoder.getModel(BUSINESS_PARTNER);
            baseLines = decoder.getModelList(BASE_LINES);
        }

        // The filter row is hidden and both action buttons are shown, since this screen adds lines
        // instead of filtering them.
        views.filterLayout.setVisibility(View.GONE);
        views.topButton.setVisibility(View.VISIBLE);
        views.bottomButton.setVisibility(View.VISIBLE);
        views.noListItemsTextView.setText(getText(R.string.add_lines_text_no_lines));

        // Without a business partner the name view is hidden rather than left empty.
        if (businessPartner != null) {
            header.bpNameTextView.setText(businessPartner.name);
        } else {
            header.bpNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Seeds the list once. Attachments from the intent mark the data as unsaved. After that
     * exactly one branch runs: saved lines, then base lines, then an asynchronous base-document
     * fetch, else an empty start. afterInitializedLines is called after every seeding path; when
     * none applies and the list already has items it is not called here.
     */
    @Override
    protected void onFirstCreate(IntentDecoder decoder) {
        super.onFirstCreate(decoder);

        List<B1Attachment> attachments = decoder.getModelList(ATTACHMENTS);

        if (attachments != null) {
            state.attachments.addAll(attachments);
            // Attachments that came in through the intent count as unsaved data.
            state.hasUnsavedData = true;
        }

        List<L> savedLines = decoder.getModelList(SAVED_LINES);

        if (savedLines != null) {
            addItems(savedLines);
            state.hasUnsavedData = true;
            afterInitializedLines();
        } else if (baseLines != null) {
            // Base lines passed through the intent are turned into new lines without any fetch.
            addLinesBasedOnLines(baseLines);
            afterInitializedLines();
        } else if (baseDoc != null) {
            // Text lines are fetched inside the line callback, so the base line list is ready for
            // the line-id to index mapping; either failure ends the progress display, and on
            // success handleBaseDocLines ends it.
            startFetchProgressDisplay();
            getBaseDocLines(baseDoc, baseLines -> getBaseDocTextLines(baseDoc, baseTextLines -> {
                handleBaseDocLines(baseLines);
                handleBaseDocTextLines(baseLines, baseTextLines);
                afterInitializedLines();
            }, this::endFetchProgressDisplay), this::endFetchProgressDisplay);
        } else if (getItems().isEmpty()) {
            // Consumed in onResume, which opens the line editor only when quick line creation is
            // on.
            startLineEditorAfterStart = true;
            afterInitializedLines();
        }
    }

    /**
     * Storing the fetched lines makes handleBarcode stop answering scans with "please wait" and
     * start checking items against the base lines.
     */
    protected void handleBaseDocLines(List<? extends Line<?>> baseLines) {
        this.baseLines = baseLines;
        endFetchProgressDisplay();
        addLinesBasedOnLines(this.baseLines);
    }

    protected void addLinesBasedOnLines(List<? extends Line<?>> baseLines) {
        List<L> lines = createLinesBasedOnLines(baseLines);
        addItems(lines);
    }

    /**
     * Each base line is converted by the subclass hook. Its warehouse is then replaced by the
     * configured warehouse only when the subclass allows overriding, the option is on and a
     * warehouse is configured; otherwise the warehouse from the base line stays.
     */
    protected List<L> createLinesBasedOnLines(List<? extends Line<?>> baseLines) {
        List<L> lines = Fn.map(baseLines, this::createLineBasedOnLine);

        boolean overrideLineWarehouse = overrideBaseLineWarehouses() && Options.opts.overrideBaseLineWarehouse;
        Warehouse warehouse = Options.opts.getWarehouse();

        if (overrideLineWarehouse && warehouse != null) {
            for (L line : lines) {
                line.warehouse = warehouse;
            }
        }

        return lines;
    }

    /**
     * Turns text lines anchored to base line ids into text lines anchored to list positions. For
     * example, base lines with ids 10, 20 and 30 map to 0, 1 and 2; a text line after id 20
     * becomes one after position 1, one after id 99 is dropped, and one with -1 stays unchanged.
     */
    protected void handleBaseDocTextLines(List<? extends Line<?>> baseLines, List<TextLine> baseTextLines) {
        SparseIntArray baseIdToIndex = new SparseIntArray(baseLines.size());
        int index = 0;

        for (Line<?> baseLine : baseLines) {
            baseIdToIndex.put(baseLine.lineId, index++);
        }

        List<TextLine> textLines = Fn.mapAndFilter(baseTextLines, baseTextLine -> {
            // A value of -1 carries no anchor line and is kept as it is.
            if (baseTextLine.afterLineId == -1) {
                return baseTextLine;
            }

            // The default of -1 separates ids that are not among the base lines from real
            // positions.
            int baseIndex = baseIdToIndex.get(baseTextLine.afterLineId, -1);

            if (baseIndex == -1) {
                return null;
            }

            return new TextLine(baseTextLine.id, baseIndex, baseTextLine.order, baseTextLine.text);
        });

        // The remapped text lines are handed to the list as its special items.
        setSpecialItems(textLines);
    }

    /**
     * A first start flagged in onFirstCreate opens the editor for a blank line; otherwise the list
     * is refreshed so changes made by child activities become visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (useQuickLineCreation() && startLineEditorAfterStart) {
            startLineEditorAfterStart = false;
            startListItemActivity(createNewListItem());
        } else {
            refreshList();
        }
    }

    /**
     * With quick line creation a blank line goes straight to the line editor; otherwise the item
     * picker opens, and its REQUEST_ITEM result leads to the quantity input activity.
     */
    @Override
    public void onClickTopButton(View view) {
        if (useQuickLineCreation()) {
            startListItemActivity(createNewListItem());
        } else {
            startActivityForResult(new Intent(this, ItemsActivity.class), REQUEST_ITEM);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_add_lines, menu);
        return true;
    }

    /**
     * Sends the current attachments to the attachments activity; the REQUEST_ATTACHMENTS result
     * replaces state.attachments.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_add_attachments) {
            Intent intent = new IntentEncoder(this, AttachmentsActivity.class)
                .put("attachments", state.attachments)
                .finish();

            startActivityForResult(intent, REQUEST_ATTACHMENTS);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds quantity to an existing line. The warehouse may be changed only while the line still
     * has zero quantity, and selectedLineIndex makes the result merge into this line rather than
     * being matched.
     */
    protected void showQuantityInputActivity(int lineIndex, L line) {
        boolean canSetWarehouse = getLineQuantity(line) == 0;

        state.selectedLineIndex = lineIndex;
        startQuantityInputActivity(line, line.item, line.unit, -1, line.warehouse, canSetWarehouse, null, null, null, null, null, false, null, null, null, null, null, null);
    }

    /**
     * Same as the previous overload, but with the batch number already filled in.
     */
    protected void showQuantityInputActivity(int lineIndex, L line, String batchNumber) {
        boolean canSetWarehouse = getLineQuantity(line) == 0;

        state.selectedLineIndex = lineIndex;
        startQuantityInputActivity(line, line.item, line.unit, -1, line.warehouse, canSetWarehouse, null, batchNumber, null, null, null, false, null, null, null, null, null, null);
    }

    /**
     * Starts input for a new line, so selectedLineIndex is -1 and the result goes through
     * getMatchingLine. With GS1 data the quantity, serial, batch, dates and film fields come from
     * the label, and a scanned location's code wins over the label's location code; without it -1
     * is passed as the quantity.
     */
    protected void showQuantityInputActivity(Item item, Unit unit, Warehouse warehouse, boolean canSetWarehouse, Location location, GS1 gs1, boolean wrongLabel, String cheeseBpCode) {
        state.selectedLineIndex = -1;

        if (gs1 != null) {
            startQuantityInputActivity(null, item, unit, gs1.getQuantity(), warehouse, canSetWarehouse, gs1.getSerialNumber(), gs1.getBatchNumber(), gs1.getProductionDate(), gs1.getExpiryDate(), location != null ? location.code : gs1.getLocationCode(), wrongLabel, cheeseBpCode, gs1.getSerialFilmMnfNumber(), gs1.getSerialFilmWidth(), gs1.getSerialFilmLength(), gs1.getSerialFilmHeight(), gs1.getSerialFilmDetails());
        } else {
            startQuantityInputActivity(null, item, unit, -1, warehouse, canSetWarehouse, null, null, null, null, location == null ? null : location.code, wrongLabel, cheeseBpCode, null, null, null, null, null);
        }
    }

    /**
     * Variant for callers that already know serial, batch, dates and location code; the film
     * fields stay null.
     */
    protected void showQuantityInputActivity(Item item, Unit unit, double quantity, Warehouse warehouse, boolean canSetWarehouse, String serialNumber, String batchNumber, Date productionDate, Date expiryDate, String locationCode, boolean wrongLabel, String cheeseBpCode) {
        state.selectedLineIndex = -1;
        startQuantityInputActivity(null, item, unit, quantity, warehouse, canSetWarehouse, serialNumber, batchNumber, productionDate, expiryDate, locationCode, wrongLabel, cheeseBpCode, null, null, null, null, null);
    }

    /**
     * Builds a fresh line as a template for the input activity. Here baseLine is the existing list
     * line being edited, or null for a new one. Unit: the explicit unit, else the edited line's
     * unit, else the subclass default. Warehouse: the explicit one, else a default taken from
     * lines already in the list.
     */
    protected void startQuantityInputActivity(L baseLine, Item item, Unit unit, double quantity, Warehouse warehouse, boolean canSetWarehouse, String serialNumber, String batchNumber, Date productionDate, Date expiryDate, String locationCode, boolean wrongLabel, String cheeseBpCode, String filmMnfNumber, String filmWidth, String filmLength, String filmHeight, String filmDetails) {
        L line = createNewListItem();
        line.item = item;
        line.setUnit(unit != null ? unit : baseLine != null ? baseLine.unit : getDefaultUnit(item));
        if (baseLine != null) {
            // The unit ratio is copied only from an edited line; new lines keep whatever
            // createNewListItem and setUnit gave them.
            line.unitRatio = baseLine.unitRatio;
        }
        line.warehouse = warehouse != null ? warehouse : getDefaultWarehouse(item, false);
        line.warehouseTo = baseLine != null ? baseLine.warehouseTo : getDefaultWarehouse(item, true);
        // A wrong label marks the line as discarded, which later lets
        // maybeAddLineFromQuantityInputActivity add it without checking the base document.
        line.discarded = wrongLabel;

        // These profile fields are copied onto the template so the input activity starts from the
        // edited line's values; applyQuantityInputActivityResults copies them back afterwards.
        if (Profile.prof == Profile.ACRE && baseLine != null) {
            line.acreCostCodeDept = baseLine.acreCostCodeDept;
            line.acreCostCodeLoc = baseLine.acreCostCodeLoc;
            line.unitPrice = baseLine.unitPrice;
        }

        if (Profile.prof == Profile.HSB && baseLine != null) {
            line.hsbLabelCheck = baseLine.hsbLabelCheck;
        }

        // The open quantity is looked up against the edited line's base line, or for a new line
        // against any line of the item that has one; both helpers return -1 when there is no base
        // line.
        double openQuantity = baseLine != null ? getOpenQuantity(item, baseLine) : getItemLineAndOpenQuantity(item);

        Intent intent = new IntentEncoder(this, getQuantityInputActivityClass())
            .put("can change warehouse", canSetWarehouse)
            .put("line", line)
            .put("baseline", baseLine)
            .put("open quantity", openQuantity)
            .put("quantity", quantity)
            .put("serial number", serialNumber)
            .put("batch number", batchNumber)
            .put("production date", productionDate)
            .put("expiry date", expiryDate)
            .put("location code", locationCode)
            .put("cheese supplier code", cheeseBpCode)
            .put("film mnf number", filmMnfNumber)
            .put("film width", filmWidth)
            .put("film length", filmLength)
            .put("film height", filmHeight)
            .put("film details", filmDetails)
            .finish();

        startActivityForResult(intent, REQUEST_INPUT);
    }

    /**
     * Chooses a warehouse from lines already in the list: null for an empty list, else the line
     * Fn.find returns for the same item, else the last line. Example: with lines [A in W1, B in
     * W2], item A gets W1 and a new item C gets W2.
     */
    protected Warehouse getDefaultWarehouse(Item item, boolean toWarehouse) {
        List<L> items = getItems();

        if (items.isEmpty()) {
            return null;
        }

        L lastItemForItem = Fn.find(items, line -> item.equals(line.item));

        if (lastItemForItem != null) {
            return toWarehouse ? lastItemForItem.warehouseTo : lastItemForItem.warehouse;
        }

        L lastItem = items.get(items.size() - 1);

        return toWarehouse ? lastItem.warehouseTo : lastItem.warehouse;
    }

    /**
     * Finds a list line of the item that refers to the identical base line object and returns that
     * base line's open quantity, in the found line's unit, minus the found line's quantity.
     * Example: open 10 with 4 already entered gives 6; with no such line the result is -1.
     */
    protected double getOpenQuantity(Item item, L baseLine) {
        L lastItemForBaseLine = Fn.find(getItems(), line -> item.equals(line.item) && line.baseLine != null && line.baseLine == baseLine.baseLine);

        if (lastItemForBaseLine != null && lastItemForBaseLine.baseLine != null) {
            double baseLineOpenQuantity = getBaseLineOpenQuantity(lastItemForBaseLine.baseLine, lastItemForBaseLine.unit);
            double lineQuantity = getLineQuantity(lastItemForBaseLine);

            return baseLineOpenQuantity - lineQuantity;
        }

        return -1;
    }

    /**
     * Like getOpenQuantity, but any line of the item with a base line counts, because a new line
     * has no base line of its own to match.
     */
    protected double getItemLineAndOpenQuantity(Item item) {
        L lastItemForItem = Fn.find(getItems(), line -> item.equals(line.item) && line.baseLine != null);

        if (lastItemForItem != null && lastItemForItem.baseLine != null) {
            double baseLineOpenQuantity = getBaseLineOpenQuantity(lastItemForItem.baseLine, lastItemForItem.unit);
            double lineQuantity = getLineQuantity(lastItemForItem);

            return baseLineOpenQuantity - lineQuantity;
        }

        return -1;
    }

    /**
     * When each line holds a single batch, a tap opens the line editor directly; otherwise it
     * builds the line's options dialog.
     */
    @Override
    protected void onItemClick(int position, View view, int index, L item) {
        if (useSingleBatchPerLine()) {
            editListItem(index, item);
        } else {
            getItemOptions(position, view, index, item).finish();
        }
    }

    /**
     * Adding quantity is always offered. Setting it is offered only where canSetQuantity allows.
     * At most one of batches, fake batches, serials or locations is offered, checked in that
     * order, then print, image and attachments, and delete.
     */
    @Override
    protected Alert.Options getItemOptions(int position, View view, int index, L item) {
        Alert.Options options = Alert.options(this, R.string.prompt_action);
        options.add(R.string.add_lines_dialog_opt_line_add_qty, () -> showQuantityInputActivity(index, item));

        if (canSetQuantity(item)) {
            options.add(R.string.add_lines_dialog_opt_line_set_qty, () -> showQuantityDialog(item));
        }

        if (item.useBatches()) {
            options.add(R.string.add_lines_dialog_opt_line_batches, () -> startBatchesActivity(index, item));
        } else if (item.useFakeBatches()) {
            options.add(getFakeBatchesOptionStringRes(), () -> startBatchesActivity(index, item));
        } else if (item.useSerials()) {
            options.add(R.string.add_lines_dialog_opt_line_serials, () -> startSerialsActivity(index, item));
        } else if (item.useLocations()) {
            options.add(R.string.add_lines_dialog_opt_line_locations, () -> startLocationsActivity(index, item));
        }

        addPrintLineOption(options, item);
        addImageAndAttachmentsLineOptions(options, item);
        addDeleteLineOption(options, index, item);

        return options;
    }

    protected void addPrintLineOption(Alert.Options options, L item) {
        options.add(R.string.add_lines_dialog_opt_line_print, () -> printLabelForLine(item));
    }

    /**
     * Image and attachment entries need the input client that B1IO reports; without it neither
     * entry is added.
     */
    protected void addImageAndAttachmentsLineOptions(Alert.Options options, L item) {
        if (!B1IO.hasSlInputClient()) {
            return;
        }

        options.add(R.string.add_lines_dialog_opt_line_image, () -> showItemImage(item));
        options.add(R.string.add_lines_dialog_opt_line_attachments, () -> showItemAttachments(item));
    }

    protected void addDeleteLineOption(Alert.Options options, int index, L item) {
        if (canDeleteListItem(index, item)) {
            options.add(R.string.add_lines_dialog_opt_line_delete, () -> deleteListItemPrompt(index));
        }
    }

    /**
     * The progress dialog is dismissed on both the result and the failure path; a null file means
     * no image was found, otherwise the file URI opens in the web view activity.
     */
    private void showItemImage(L item) {
        showProgressDialog();

        B1IO.in().getItemImageOnDisk(item.item.code, file -> {
            dismissProgressDialog();

            if (file == null) {
                Alert.show(this, R.string.error_not_found_image);
            } else {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", file.toURI().toString());
                startActivity(intent);
            }
        }, this::dismissProgressDialog);
    }

    private void showItemAttachments(L item) {
        Intent intent = new IntentEncoder(this, AttachmentsActivity.class)
            .put("object with attachments", item.item)
            .finish();

        startActivity(intent);
    }

    /**
     * A quantity can be set directly only when it has exactly one place to go: one batch with one
     * location, one batch, or one location; never for serials, and always for plain lines.
     * quantityDialogFinished writes to index 0 on the same basis.
     */
    protected boolean canSetQuantity(L item) {
        if (item.useBatches() && item.useLocations()) {
            return item.batches.size() == 1 && item.batches.get(0).locations.size() == 1;
        } else if (item.useBatches()) {
            return item.batches.size() == 1;
        } else if (item.useSerials()) {
            return false;
        } else if (item.useLocations()) {
            return item.locations.size() == 1;
        } else {
            return true;
        }
    }

    /**
     * selectedLineIndex tells onActivityResult which line receives the returned batches; the base
     * line's open quantity is sent only when the line has a base line, and the subclass hook may
     * add extras last.
     */
    protected void startBatchesActivity(int lineIndex, L line) {
        state.selectedLineIndex = lineIndex;

        IntentEncoder intent = new IntentEncoder(this, getBatchesActivityClass())
            .put("line", line);

        if (line.baseLine != null) {
            intent.put("quantity", getBaseLineOpenQuantity(line.baseLine));
        }

        intent.put("unit", line.unit);
        intent.put("business partner", businessPartner);

        fillBatchesActivityIntent(line, intent);

        startActivityForResult(intent.finish(), REQUEST_BATCHES);
    }

    /**
     * Same flow as the batches activity, without the business partner or an extra hook; the
     * returned serials replace the line's serials.
     */
    protected void startSerialsActivity(int lineIndex, L line) {
        state.selectedLineIndex = lineIndex;

        IntentEncoder intent = new IntentEncoder(this, getSerialsActivityClass())
            .put("line", line);

        if (line.baseLine != null) {
            intent.put("quantity", getBaseLineOpenQuantity(line.baseLine));
        }

        intent.put("unit", line.unit);

        startActivityForResult(intent.finish(), REQUEST_SERIALS);
    }

    /**
     * Same flow for locations; the returned list replaces the line's locations.
     */
    protected void startLocationsActivity(int lineIndex, L line) {
        state.selectedLineIndex = lineIndex;

        IntentEncoder intent = new IntentEncoder(this, getLocationsActivityClass())
            .put("line", line);

        if (line.baseLine != null) {
            intent.put("quantity", getBaseLineOpenQuantity(line.baseLine));
        }

        intent.put("unit", line.unit);

        startActivityForResult(intent.finish(), REQUEST_LOCATIONS);
    }

    /**
     * The dialog offers only the units allowed by the line's unit filter; the current quantity is
     * filled in only when it is positive, so a line at zero keeps the dialog's own starting value.
     */
    protected void showQuantityDialog(L line) {
        quantityDialog.show(this, line.item, line.unitFilter(), line.unit, true, (quantity, unit) -> quantityDialogFinished(line, quantity, unit));

        double itemQuantity = getLineQuantity(line, line.unit);

        if (itemQuantity > 0) {
            quantityDialog.setQuantity(itemQuantity);
        }
    }

    /**
     * The quantity goes into the first batch's first location, the first batch, the first location
     * or the line itself, matching the single-place cases of canSetQuantity; the chosen unit is
     * stored there and, when not null, on the line as well.
     */
    protected void quantityDialogFinished(L line, double quantity, Unit unit) {
        if (line.useBatches() || line.useFakeBatches()) {
            Batch batch = line.batches.get(0);
            batch.unit = unit;

            if (line.useLocations()) {
                Location location = batch.locations.get(0);
                setLocationQuantity(line, location, quantity);
                location.unit = unit;
            } else {
                setBatchQuantity(line, batch, quantity);
            }
        } else if (line.useLocations()) {
            Location location = line.locations.get(0);
            setLocationQuantity(line, location, quantity);
            location.unit = unit;
        } else {
            setLineQuantity(line, quantity);
        }

        if (unit != null) {
            line.setUnit(unit);
        }

        state.hasUnsavedData = true;
        refreshList();
    }

    /**
     * The line editor also needs the base document and business partner, which the parent intent
     * does not carry.
     */
    @Override
    protected void fillListItemActivityIntent(L line, IntentEncoder intent) {
        super.fillListItemActivityIntent(line, intent);

        intent.put("base doc", baseDoc);
        intent.put("business partner", businessPartner);
    }

    /**
     * Scans without an item barcode are ignored. For the FILM profile the film manufacturer number
     * stands in for a missing serial. Serial searches run only when existing items are used, and
     * without falling back to the barcode, so an unknown serial ends in the not-found alert
     * instead of a barcode search.
     */
    @Override
    public void handleGS1(GS1 gs1) {
        String itemBarcode = gs1.getItemBarcode();

        if (Str.empty(itemBarcode)) return;

        scannedGS1Data = gs1;

        Toast.showLong(this, R.string.toast_searching_barcode);

        if (barcodeAsyncHandle != null) {
            barcodeAsyncHandle.tryCancel();
        }

        String serial = gs1.getSerialNumber();

        if (serial == null && Profile.prof == Profile.FILM) {
            serial = gs1.getSerialFilmMnfNumber();
        }

        if (serial != null && useExistingItems() && Profile.prof == Profile.HEC) {
            searchHecSerialGroup(serial, false);
        } else if (serial != null && useExistingItems() && Options.opts.globalSerials) {
            searchGlobalSerial(serial, false);
        } else {
            searchItemBarcode(itemBarcode);
        }
    }

    /**
     * Raw text is tried first as a warehouse code and then as a location code. Otherwise it goes
     * through the same serial and barcode searches as a GS1 scan, with the whole text used as the
     * serial and a fallback to the barcode search allowed.
     */
    @Override
    public void handleRawTextBarcode(String barcode) {
        Warehouse warehouse = B1IO.in().getWarehouse(barcode);

        if (warehouse != null) {
            handleScannedWarehouse(warehouse);
            return;
        }

        Location location = B1IO.in().getLocation(barcode);

        if (location != null) {
            handleScannedLocation(location);
            return;
        }

        // Cleared so GS1 values from an earlier label are not applied to this scan.
        scannedGS1Data = null;

        Toast.showLong(this, R.string.toast_searching_barcode);

        if (barcodeAsyncHandle != null) {
            barcodeAsyncHandle.tryCancel();
        }

        if (useExistingItems() && Profile.prof == Profile.HEC) {
            searchHecSerialGroup(barcode, true);
        } else if (useExistingItems() && Options.opts.globalSerials) {
            searchGlobalSerial(barcode, true);
        } else {
            searchItemBarcode(barcode);
        }
    }

    /**
     * Remembering the warehouse makes later barcode scans use it, and the items activity receives
     * it as well.
     */
    private void handleScannedWarehouse(Warehouse warehouse) {
        state.scannedWarehouse = warehouse;
        state.scannedLocation = null;
        itemsActivityCaller.put("warehouse", warehouse).call();
    }

    private void handleScannedLocation(Location location) {
        state.scannedWarehouse = null;
        state.scannedLocation = location;
        itemsActivityCaller.put("location", location).call();
    }

    /**
     * An empty HEC group falls through to the global serial search with the same fallback setting;
     * errors go to reportException.
     */
    private void searchHecSerialGroup(String serial, boolean fallbackToItemBarcode) {
        barcodeAsyncHandle = B1IO.in().getHecSerialGroup(serial, serials -> {
            if (serials.isEmpty()) {
                searchGlobalSerial(serial, fallbackToItemBarcode);
            } else {
                Toast.cancelCurrent();
                handleHecSerialGroup(serials);
            }
        }, this::reportException);
    }

    /**
     * A missing serial leads to a barcode search with the same text only when fallback is allowed;
     * otherwise null reaches handleGlobalSerial, which shows the not-found alert.
     */
    private void searchGlobalSerial(String serial, boolean fallbackToItemBarcode) {
        barcodeAsyncHandle = B1IO.in().getGlobalSerial(serial, globalSerial -> {
            if (globalSerial == null && fallbackToItemBarcode) {
                searchItemBarcode(serial);
            } else {
                Toast.cancelCurrent();
                handleGlobalSerial(globalSerial);
            }
        }, this::reportException);
    }

    private void searchItemBarcode(String barcode) {
        barcodeAsyncHandle = B1IO.in().getBarcodes(barcode, barcodes -> {
            Toast.cancelCurrent();
            handleBarcodes(barcodes);
        }, this::reportException);
    }

    /**
     * Serials spanning more than one item are rejected. A consistent group is merged into the line
     * Fn.find returns for that item, or starts a new line.
     */
    private void handleHecSerialGroup(List<Serial> serials) {
        if (serials.isEmpty()) {
            Alert.show(this, R.string.error_not_found_serial_number);
            return;
        }

        Item item = serials.get(0).item;
        boolean allSameItem = !Fn.exists(serials, serial -> !serial.item.equals(item));

        if (!allSameItem) {
            Alert.show(this, R.string.error_hec_serials_inconsistent);
            return;
        }

        L line = Fn.find(getItems(), _line -> item.equals(_line.item));

        if (line == null) {
            addLineWithHecSerials(item, serials);
        } else {
            addHecSerialsToLine(line, serials);
        }
    }

    /**
     * The warehouse comes from existing lines, else from the first serial; serials stored in any
     * other warehouse are removed with a warning before the line is added.
     */
    private void addLineWithHecSerials(Item item, List<Serial> serials) {
        Warehouse warehouse = getDefaultWarehouse(item, false);
        if (warehouse == null) {
            warehouse = serials.get(0).warehouse;
        }
        removeHecWrongWarehouseSerials(warehouse, serials);

        L itemLine = createNewListItem();
        itemLine.item = item;
        itemLine.setUnit(getDefaultUnit(item));
        itemLine.warehouse = warehouse;
        itemLine.serials.addAll(serials);

        addItem(itemLine);
    }

    /**
     * Duplicates are removed before the warehouse check, so each warning counts only serials that
     * would otherwise have been added.
     */
    private void addHecSerialsToLine(L line, List<Serial> serials) {
        removeHecDuplicateSerials(line, serials);
        removeHecWrongWarehouseSerials(line.warehouse, serials);

        line.serials.addAll(serials);
        refreshList();
    }

    /**
     * Duplicates are counted against this line only, and the caller's list is changed in place.
     * Example: scanning three serials when two are already on the line shows the plural warning
     * with 2 and leaves one serial.
     */
    private void removeHecDuplicateSerials(L line, List<Serial> serials) {
        List<Serial> duplicates = Fn.filter(serials, line.serials::contains);
        int numDuplicates = duplicates.size();

        if (numDuplicates == 1) {
            Toast.showLong(this, R.string.warn_duplicate_serial);
        } else if (numDuplicates > 1) {
            Toast.showLong(this, R.string.warn_duplicate_serials, numDuplicates);
        }

        serials.removeAll(duplicates);
    }

    /**
     * Any serial whose warehouse differs from the given one is removed from the list in place,
     * with a singular or plural warning that gives the count.
     */
    private void removeHecWrongWarehouseSerials(Warehouse warehouse, List<Serial> serials) {
        List<Serial> wrongWarehouse = Fn.filter(serials, serial -> !warehouse.equals(serial.warehouse));
        int numWrongWarehouse = wrongWarehouse.size();

        if (numWrongWarehouse == 1) {
            Toast.showLong(this, R.string.warn_hec_wrong_warehouse_serial);
        } else if (numWrongWarehouse > 1) {
            Toast.showLong(this, R.string.warn_hec_wrong_warehouse_serials, numWrongWarehouse);
        }

        serials.removeAll(wrongWarehouse);
    }

    /**
     * The unit comes from the picked barcode when there is one. The warehouse is fixed to the
     * scanned warehouse, or to the scanned location's warehouse, and changing it is not allowed.
     */
    private void handleItemsActivityResult(IntentDecoder data) {
        Item item = data.getModel("item");
        GS1 gs1 = data.getModel("gs1");
        Barcode barcode = data.getModel("barcode");
        Unit unit = barcode == null ? null : barcode.unit;

        if (state.scannedWarehouse != null) {
            showQuantityInputActivity(item, unit, state.scannedWarehouse, false, null, gs1, false, null);
        } else {
            Location location = state.scannedLocation;
            showQuantityInputActivity(item, unit, location.warehouse, false, location, gs1, false, null);
        }
    }

    /**
     * Quantity and location code are taken from the last GS1 scan when there was one; the stock
     * unit is used, and a null warehouse lets startQuantityInputActivity choose a default while
     * the user may still change it.
     */
    protected void handleGlobalSerial(Serial globalSerial) {
        if (globalSerial == null) {
            Alert.show(this, R.string.error_not_found_serial_number);
            return;
        }

        double quantity = scannedGS1Data == null ? -1 : scannedGS1Data.getQuantity();
        String locationCode = scannedGS1Data == null ? null : scannedGS1Data.getLocationCode();

        showQuantityInputActivity(globalSerial.item, globalSerial.item.unitStock, quantity, null, true, globalSerial.serialNumber, globalSerial.lotNumber, null, null, locationCode, false, null);
    }

    /**
     * For a supplier partner, a barcode registered for that supplier is preferred; otherwise the
     * first barcode found is used.
     */
    private void handleBarcodes(List<Barcode> barcodes) {
        if (barcodes.isEmpty()) {
            Alert.show(this, R.string.error_not_found_barcode);
            return;
        }

        if (businessPartner != null && businessPartner.type == BpType.Supplier) {
            Barcode barcode = Fn.find(barcodes, _barcode -> businessPartner.equals(_barcode.supplier));

            if (barcode != null) {
                handleBarcode(barcode);
                return;
            }
        }

        Barcode barcode = barcodes.get(0);
        handleBarcode(barcode);
    }

    /**
     * Accepts a scan when there is no base data at all, or when the item appears in the base
     * lines. While a base document's lines are still loading it only asks the user to wait. Items
     * outside the base lines are either confirmed by prompt or refused, depending on
     * allowNonBaseLineItem.
     */
    protected void handleBarcode(Barcode barcode) {
        if (baseLines == null) {
            if (baseDoc == null) {
                continueHandleBarcode(barcode);
            } else {
                Toast.showShort(this, R.string.please_wait);
            }
        } else if (Fn.exists(baseLines, baseLine -> Objects.equals(baseLine.item, barcode.item))) {
            continueHandleBarcode(barcode);
        } else if (allowNonBaseLineItem()) {
            Alert.prompt(this, R.string.add_lines_prompt_non_matching_line, () -> continueHandleBarcode(barcode));
        } else {
            Alert.show(this, R.string.add_lines_alert_item_not_in_base_doc);
        }
    }

    /**
     * The FOX profile ignores the barcode's unit and uses the default unit instead. The warehouse
     * comes from the scanned location or warehouse and may be changed only when nothing was
     * scanned. The cheese supplier code is the partner's code, else the barcode's name.
     */
    private void continueHandleBarcode(Barcode barcode) {
        Item item = barcode.item;
        Unit unit = Profile.prof == Profile.FOX ? getDefaultUnit(item) : barcode.unit;

        Location scannedLocation = state.scannedLocation;
        Warehouse warehouse = scannedLocation != null ? scannedLocation.warehouse : state.scannedWarehouse;

        String cheeseBpCode = businessPartner != null ? businessPartner.code : barcode.name;

        showQuantityInputActivity(item, unit, warehouse, warehouse == null, scannedLocation, scannedGS1Data, false, cheeseBpCode);
    }

    /**
     * A cancel ends the whole screen only when the quick-creation editor was cancelled and no
     * lines exist yet; every other cancel is ignored. Otherwise the result is dispatched by
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_EDIT_LIST_ITEM && useQuickLineCreation() && getItems().isEmpty()) {
                setResult(RESULT_CANCELED);
                finish();
            }

            return;
        }

        if (requestCode == REQUEST_ITEM) {
            Item item = data.getModel("item");
            // The default warehouse comes from existing lines, and -1 passes no known quantity to
            // the input activity.
            Warehouse warehouse = getDefaultWarehouse(item, false);

            showQuantityInputActivity(item, item.unitStock, -1, warehouse, true, null, null, null, null, null, false, null);
        } else if (requestCode == REQUEST_INPUT) {
            L line = data.getModel("line");
            quantityInputActivityFinished(line);
        } else if (requestCode == REQUEST_BATCHES) {
            // The line is found again through selectedLineIndex, set in startBatchesActivity, and
            // its batches are replaced by the returned list.
            L line = (L) getItem(state.selectedLineIndex);
            List<Batch> addedBatches = data.getModelList("batches");

            Util.ensure(addedBatches != null, "Batch assignment activity returned null.");

            if (addedBatches != null) {
                setBatches(line, addedBatches);
            }
        } else if (requestCode == REQUEST_SERIALS) {
            L line = (L) getItem(state.selectedLineIndex);
            List<Serial> serials = data.getModelList("serials");

            Util.ensure(serials != null, "Serials activity returned null.");

            if (serials != null) {
                setSerials(line, serials);
            }
        } else if (requestCode == REQUEST_LOCATIONS) {
            L line = (L) getItem(state.selectedLineIndex);
            List<Location> locations = data.getModelList("locations");

            Util.ensure(locations != null, "Locations activity returned null.");

            if (locations != null) {
                setLocations(line, locations);
            }
        } else if (requestCode == REQUEST_EDIT_LIST_ITEM) {
            // With quick line creation each saved line opens the editor for another blank line,
            // until the user cancels.
            if (useQuickLineCreation()) {
                startListItemActivity(createNewListItem());
            }
        } else if (requestCode == REQUEST_EDIT_DOC) {
            // Once the document editor succeeds, this screen closes with RESULT_OK as well.
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_ATTACHMENTS) {
            List<B1Attachment> attachments = data.getModelList("attachments");

            // The list is replaced only when the activity returned one, so a missing extra keeps
            // the current attachments.
            if (attachments != null) {
                state.attachments.clear();
                state.attachments.addAll(attachments);
            }
        }
    }

    /**
     * A set selectedLineIndex merges the result into that line; otherwise a matching line gets the
     * result or a new line is proposed. The data is marked unsaved in every case, even when adding
     * a new line is still waiting on a prompt or is refused.
     */
    protected void quantityInputActivityFinished(L line) {
        if (state.selectedLineIndex != -1) {
            L existingLine = (L) getItem(state.selectedLineIndex);
            applyQuantityInputActivityResults(existingLine, line);
        } else {
            L existingLine = getMatchingLine(line);

            if (existingLine == null) {
                maybeAddLineFromQuantityInputActivity(line);
            } else {
                applyQuantityInputActivityResults(existingLine, line);
            }
        }

        state.hasUnsavedData = true;
    }

    /**
     * Never matches when each line holds a single batch. A candidate needs the same item, the same
     * warehouse unless it still has zero quantity, the same target warehouse, and equal discarded
     * and return flags. Preferred is a base line that is not yet full, then a line without a base
     * line, then the first match. Example: with a base line at 5 of 5 and a free line, the free
     * line is returned.
     */
    protected L getMatchingLine(L line) {
        if (useSingleBatchPerLine()) {
            return null;
        }

        List<L> matchingLines = Fn.filter(getItems(), candidate -> Objects.equals(candidate.item, line.item) && (getLineQuantity(candidate) == 0 || candidate.warehouse.equals(line.warehouse)) && Objects.equals(candidate.warehouseTo, line.warehouseTo) && candidate.discarded == line.discarded && candidate.isReturnItem == line.isReturnItem);
        if (matchingLines.isEmpty()) {
            return null;
        }

        L existingLine = Fn.find(matchingLines, candidate -> candidate.baseLine != null && getLineQuantity(candidate) < getBaseLineOpenQuantity(candidate.baseLine));

        if (existingLine != null) {
            return existingLine;
        } else {
            existingLine = Fn.find(matchingLines, candidate -> candidate.baseLine == null);

            if (existingLine != null) {
                return existingLine;
            } else {
                return matchingLines.get(0);
            }
        }
    }

    /**
     * Without a base document, or for a discarded line, the line is added straight away; otherwise
     * it is an item outside the base document and needs a prompt or is refused.
     */
    private void maybeAddLineFromQuantityInputActivity(L line) {
        if (baseDoc == null || line.discarded) {
            addLineFromQuantityInputActivity(line);
        } else if (allowNonBaseLineItem()) {
            Alert.prompt(this, R.string.add_lines_prompt_non_matching_line, () -> addLineFromQuantityInputActivity(line));
        } else {
            Alert.show(this, R.string.add_lines_alert_item_not_in_base_doc);
        }
    }

    /**
     * Serials already present on any line are removed first; a serial line that ends up empty is
     * not added.
     */
    protected void addLineFromQuantityInputActivity(L line) {
        if (line.useSerials()) {
            removeDuplicateSerials(line);

            if (line.serials.size() > 0) {
                addItem(line);
            }
        } else {
            addItem(line);
        }
    }

    /**
     * The warning is a short toast, with the count shown when more than one serial was removed.
     */
    private void removeDuplicateSerials(L line) {
        List<Serial> duplicates = Fn.filter(line.serials, this::isDuplicateSerial);
        line.serials.removeAll(duplicates);

        if (duplicates.size() == 1) {
            Toast.showShort(this, R.string.warn_duplicate_serial);
        } else if (duplicates.size() > 1) {
            Toast.showShort(this, R.string.warn_duplicate_serials, duplicates.size());
        }
    }

    /**
     * The warehouse is always overwritten by the input result. The first returned batch is added,
     * or merged by location or by quantity. Serials are added without duplicates. A location is
     * added or its quantity increased. Otherwise the line quantity grows. Quantities are converted
     * into the existing entry's unit; for example 4 plus 3 in the same unit gives 7.
     */
    protected void applyQuantityInputActivityResults(L existingLine, L line) {
        existingLine.warehouse = line.warehouse;

        if (Profile.prof == Profile.ACRE) {
            existingLine.acreCostCodeDept = line.acreCostCodeDept;
            existingLine.acreCostCodeLoc = line.acreCostCodeLoc;
            existingLine.acreDamageType = line.acreDamageType;
            existingLine.unitPrice = line.unitPrice;
        }

        // A null label check from the input activity keeps the existing value instead of clearing
        // it.
        if (Profile.prof == Profile.HSB && line.hsbLabelCheck != null) {
            existingLine.hsbLabelCheck = line.hsbLabelCheck;
        }

        if (existingLine.useBatches() || existingLine.useFakeBatches()) {
            Batch batch = line.batches.get(0);
            Batch existingBatch = Fn.find(existingLine.batches, batch::equals);

            if (existingBatch == null) {
                addBatch(existingLine, batch);
            } else if (existingLine.useLocations()) {
                Location location = batch.locations.get(0);
                Location existingLocation = Fn.find(existingBatch.locations, location::equals);

                if (existingLocation == null) {
                    addBatchLocation(existingLine, existingBatch, location);
                } else {
                    double quantity = getLocationQuantity(location);
                    addBatchLocationQuantity(existingLine, existingBatch, existingLocation, Unit.convert(quantity, location.unit, existingLocation.unit));
                }
            } else {
                addBatchQuantity(existingLine, existingBatch, Unit.convert(getBatchQuantity(batch), batch.unit, existingBatch.unit));
            }
        } else if (existingLine.useSerials()) {
            List<Serial> serials = Fn.filter(line.serials, serial -> !isDuplicateSerial(serial));

            int numDuplicates = line.serials.size() - serials.size();

            if (numDuplicates == 1) {
                Toast.showShort(this, R.string.warn_duplicate_serial);
            } else if (numDuplicates > 1) {
                Toast.showShort(this, R.string.warn_duplicate_serials, numDuplicates);
            }

            addSerials(existingLine, serials);
        } else if (existingLine.useLocations()) {
            Location location = line.locations.get(0);
            Location existingLocation = Fn.find(existingLine.locations, location::equals);

            if (existingLocation == null) {
                addLocation(existingLine, location);
            } else {
                double quantity = getLocationQuantity(location);
                addLocationQuantity(existingLine, existingLocation, Unit.convert(quantity, location.unit, existingLocation.unit));
            }
        } else {
            addLineQuantity(existingLine, Unit.convert(line.quantity, line.unit, existingLine.unit));
        }
    }

    /**
     * Checks every line in the list, using Serial equality through contains.
     */
    private boolean isDuplicateSerial(Serial serial) {
        return Fn.exists(getItems(), _line -> _line.serials.contains(serial));
    }

    /**
     * The add*Quantity helpers compute the new total and call these set* helpers, so an override
     * of a set* method sees every quantity change made through them.
     */
    protected void setLineQuantity(L line, double quantity) {
        line.setQuantity(quantity);
    }

    /**
     * setBatches, setSerials and setLocations replace the whole collection, since the child
     * activities return the complete list for the line.
     */
    protected void setBatches(L line, List<Batch> batches) {
        line.batches.clear();
        line.batches.addAll(batches);
    }

    protected void setSerials(L line, List<Serial> serials) {
        line.serials.clear();
        line.serials.addAll(serials);
    }

    protected void setLocations(L line, List<Location> locations) {
        line.locations.clear();
        line.locations.addAll(locations);
    }

    protected void setBatchQuantity(L line, Batch batch, double quantity) {
        line.setBatchQuantity(batch, quantity);
    }

    protected void setLocationQuantity(L line, Location location, double quantity) {
        line.setLocationQuantity(location, quantity);
    }

    /**
     * Adds to the current line quantity; for example 2 plus 5 stores 7 through setLineQuantity.
     */
    protected void addLineQuantity(L line, double quantity) {
        setLineQuantity(line, getLineQuantity(line) + quantity);
    }

    protected void addBatch(L line, Batch batch) {
        line.batches.add(batch);
    }

    protected void addBatchQuantity(L line, Batch batch, double quantity) {
        setBatchQuantity(line, batch, getBatchQuantity(batch) + quantity);
    }

    protected void addBatchLocation(L line, Batch batch, Location location) {
        batch.locations.add(location);
    }

    /**
     * The sum goes to the location itself, through setLocationQuantity on the line.
     */
    protected void addBatchLocationQuantity(L line, Batch batch, Location location, double quantity) {
        setLocationQuantity(line, location, getLocationQuantity(location) + quantity);
    }

    protected void addSerials(L line, List<Serial> serials) {
        line.serials.addAll(serials);
    }

    protected void addLocation(L line, Location location) {
        line.locations.add(location);
    }

    protected void addLocationQuantity(L line, Location location, double quantity) {
        setLocationQuantity(line, location, getLocationQuantity(location) + quantity);
    }

    /**
     * Lines with zero quantity are dropped before the document editor opens, and an alert is shown
     * if none remain. Text line positions are then moved to the shortened list.
     */
    @Override
    protected void finishWithItems(List<L> items) {
        List<L> finalItems = Fn.filter(items, item -> getLineQuantity(item) != 0);
        boolean empty = finalItems.isEmpty();

        if (empty) {
            Alert.show(this, R.string.error_input_no_lines);
            return;
        }

        List<TextLine> textLines = getTextLines();

        // Text line positions refer to the unfiltered list and are remapped to the filtered one
        textLines = Fn.mapAndFilter(textLines, textLine -> {
            if (textLine.afterLineId == -1) {
                return textLine;
            } else if (textLine.afterLineId >= items.size()) {
                return null;
            } else {
                // Example: for items [A at 0, B, C], a text line after position 2 moves to
                // position 1 because A was dropped, while one after position 0 is removed.
                L baseLine = items.get(textLine.afterLineId);
                int index = finalItems.indexOf(baseLine);
                return index == -1 ? null : new TextLine(-1, index, textLine.order, textLine.text);
            }
        });

        // Lines, text lines, partner and attachments go to the document editor; the subclass hook
        // may add more, and a successful REQUEST_EDIT_DOC closes this screen.
        IntentEncoder intent = new IntentEncoder(this, getDocEditorActivityClass())
            .put("base doc", baseDoc)
            .put(BUSINESS_PARTNER, businessPartner)
            .put("lines", finalItems)
            .put("text lines", textLines)
            .put(ATTACHMENTS, state.attachments);

        fillDocEditorIntent(intent);

        startActivityForResult(intent.finish(), REQUEST_EDIT_DOC);
    }

    /**
     * Gates the serial-based scan lookups; when false every scan goes straight to the barcode
     * search.
     */
    protected abstract boolean useExistingItems();

    protected abstract Class<?> getQuantityInputActivityClass();

    protected abstract Class<?> getBatchesActivityClass();

    protected abstract Class<?> getSerialsActivityClass();

    protected abstract Class<?> getLocationsActivityClass();

    /**
     * Used when neither an explicit unit nor an edited line's unit is available.
     */
    protected abstract Unit getDefaultUnit(Item item);

    /**
     * Implementations must call exactly one of the handlers; both failure paths in onFirstCreate
     * end the progress display.
     */
    protected abstract void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> resultHandler, ExceptionHandler exceptionHandler);

    protected abstract void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> resultHandler, ExceptionHandler exceptionHandler);

    /**
     * Converts one base line into a new list line; createLinesBasedOnLines may override its
     * warehouse afterwards.
     */
    protected abstract L createLineBasedOnLine(Line<?> line);

    /**
     * Hook to add extras to the batches intent after line, quantity, unit and partner are set.
     */
    protected void fillBatchesActivityIntent(L line, IntentEncoder intent) {
    }

    /**
     * Called once the initial lines are in place, including after the asynchronous base-document
     * fetch.
     */
    protected void afterInitializedLines() {
    }

    /**
     * String resource for the fake batches entry in the line options dialog.
     */
    protected int getFakeBatchesOptionStringRes() {
        return 0;
    }

    protected abstract Class<?> getDocEditorActivityClass();

    protected void fillDocEditorIntent(IntentEncoder intent) {
    }

    /**
     * Combined with the overrideBaseLineWarehouse option; both must be true before base line
     * warehouses are replaced.
     */
    protected boolean overrideBaseLineWarehouses() {
        return true;
    }

    /**
     * True asks for confirmation before adding an item that is not in the base document; false
     * refuses such items.
     */
    protected boolean allowNonBaseLineItem() {
        return true;
    }

    /**
     * When true, blank lines go straight to the line editor on start, from the top button and
     * after each saved line, and cancelling on an empty list closes the screen.
     */
    protected boolean useQuickLineCreation() {
        return false;
    }

    /**
     * When true, item taps open the line editor directly and getMatchingLine never merges results
     * into existing lines.
     */
    protected boolean useSingleBatchPerLine() {
        return false;
    }

    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }

    @Override
    protected abstract Class<?> getListItemEditorActivityClass();

    @Override
    protected abstract L createNewListItem();

    @Override
    protected boolean canDeleteListItem(int index, L item) {
        return true;
    }

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

}
