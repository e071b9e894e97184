/*
 * Builds the line list of a DlnDoc from the open lines of an RdrDoc or InvDoc base document. When
 * opts.dlnPackagingDirect is set, it also keeps a packing slip in State that mirrors line contents
 * into DlnPackageLine entries of the current package. Each add, remove and quantity hook inherited
 * from AddLinesActivity calls super first and then adjusts the package lines. Those lines point at
 * document lines by their position in getItems(), so indexes are shifted whenever lines are
 * inserted or removed. Package groups are numbered from 1, and afterPackageOrGroupChange refreshes
 * the footer after every change of the current group or package. Under the COATING profile, intent
 * extras and GS1 scans add quantities and batches to lines matched by item, and finishing runs
 * through checks for unpicked serials and for contents not yet packed.
 */
package de.cyletix.wms.ui.dln;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.dln.DlnPackageGroup;
import de.cyletix.wms.models.dln.DlnPackageLine;
import de.cyletix.wms.models.dln.DlnPackingSlip;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity.LineViews;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.InputDefinition;
import de.cyletix.wms.ui.util.InputsDialog;
import de.cyletix.wms.ui.util.ListDialog;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import static de.cyletix.wms.models.settings.Options.opts;
import static de.cyletix.wms.models.settings.Profile.COATING;
import static de.cyletix.wms.models.settings.Profile.SRV;
import static de.cyletix.wms.ui.dln.DlnUiUtils.getRemainingContents;
import static de.cyletix.wms.util.Fn.exists;
import static de.cyletix.wms.util.Fn.filter;
import static de.cyletix.wms.util.Fn.find;
import static de.cyletix.wms.util.Fn.indexOf;
import static de.cyletix.wms.util.NF.format;
import static de.cyletix.wms.util.NF.parseInt;
import static de.cyletix.wms.util.Util.error;

public class DlnLinesActivity extends AddLinesActivity<DlnLinesActivity.State, DlnDoc, DlnLine, LineViews> {

    /* OPTIONAL INTENT INPUTS */
    public static final String COATING_ITEM = "coating item";
    public static final String COATING_UNIT = "coating unit";
    public static final String COATING_BATCH_NUMBER = "coating batch number";
    public static final String COATING_QUANTITY = "coating quantity";
    public static final String PKL_LINES = "pkl lines";

    /**
     * Request code for DlnPackagesActivity; the edited packing slip it returns is read in
     * onActivityResult.
     */
    private final int REQUEST_PACKAGE_LIST = genInt();

    /**
     * Kept as a field so handleRawTextBarcode can tell whether the dialog is open and pick a
     * package type whose name was scanned.
     */
    private final ListDialog<PackageType> packageTypeDialog = new ListDialog<>(this, pt -> pt.name);

    /**
     * Read from the intent only under the COATING profile and applied once, in
     * createLinesBasedOnLines, to the line whose item equals coatingItem.
     */
    private Item coatingItem;
    private Unit coatingUnit;
    private String coatingBatchNumber;
    private double coatingQuantity;

    /**
     * Null when the intent has no pkl lines. That decides overrideBaseLineWarehouses, whether
     * createLineBasedOnLine pairs lines, and whether sales-list items are added.
     */
    private List<PklLine> pklLines;
    /**
     * Null until preCachePackageTypes answers; once loaded, the first entry is always
     * dummyPackageType, followed by the fetched types.
     */
    private List<PackageType> packageTypes;
    /**
     * Lets the user pick "no type" from the dialog; newPackage stores null on the package instead
     * of this object.
     */
    private PackageType dummyPackageType;

    /**
     * Created only in packaging-direct mode, bound to the footer_lines_dln layout chosen by
     * footerLayout.
     */
    private FooterViews footer;

    @Override protected Class<?> getStateClass() { return State.class; }

    @Override @SuppressWarnings("ConstantConditions")
    protected void onCreate(IntentDecoder dec) {
        super.onCreate(dec);
        if (Profile.prof == COATING) {
            views.topButton.setText(R.string.dln_lines_button_add_packaging);
            coatingItem = dec.getModel(COATING_ITEM);
            coatingUnit = dec.getModel(COATING_UNIT);
            coatingBatchNumber = dec.getString(COATING_BATCH_NUMBER);
            // 1 is passed as the default quantity for the coating scan.
            coatingQuantity = dec.getDouble(COATING_QUANTITY, 1);
        }
        pklLines = dec.getModelList(PKL_LINES);
        if (opts.dlnPackagingDirect) {
            footer = new FooterViews().init(views.footerFrame);
            footer.packageAndGroupTextView.setOnClickListener(v -> showPackageSelection());
            if (Profile.prof == SRV) {
                footer.newPackageButton.setText(R.string.dln_lines_button_new_pack_unit_srv);
            }
            dummyPackageType = new PackageType();
            dummyPackageType.name = getString(R.string.dln_packages_type_none);
            showProgressDialog();
            B1IO.in().preCachePackageTypes(types -> {
                dismissProgressDialog();
                // Sized for the fetched types plus the dummy entry, which goes first so it heads
                // the package type dialog.
                packageTypes = new ArrayList<>(types.size() + 1);
                packageTypes.add(dummyPackageType);
                packageTypes.addAll(types);
            }, this::reportExceptionAndFinish);
        }
    }

    /**
     * Only an RdrDoc base shows the delivery-date label; every other document type keeps the label
     * chosen by the superclass.
     */
    @Override protected int getDueDateStringRef(Document doc) {
        if (doc.getClass() == RdrDoc.class) { return R.string.lines_text_delivery_date; }
        return super.getDueDateStringRef(doc);
    }

    /**
     * Lines always use the delivery-date label, whatever the type of their base document.
     */
    @Override protected int getDueDateStringRef(Line<?> line) { return R.string.lines_text_delivery_date; }

    @Override protected int footerLayout() {
        // Swaps in the layout that holds the package buttons and the package/group text only when
        // packaging is direct.
        return opts.dlnPackagingDirect ? R.layout.footer_lines_dln : super.footerLayout();
    }

    @Override public void onClickTopButton(View v) {
        // Under COATING the top button opens ItemsActivity filtered to coating packaging; its
        // result comes back under REQUEST_ITEM, which the superclass handles.
        if (Profile.prof == COATING) {
            IntentEncoder enc = new IntentEncoder(this, ItemsActivity.class)
                    .put("filter", ItemFilter.COATING_PACKAGING);
            startActivityForResult(enc.finish(), REQUEST_ITEM);
        } else {
            super.onClickTopButton(v);
        }
    }

    @Override protected String getDocNumText(Document doc) {
        return getString(R.string.dln_text_doc_num, doc.docNum);
    }

    @Override protected String getBaseDocNumText(Document doc) {
        // Only exact RdrDoc and InvDoc classes are handled, because getClass() comparison does not
        // match subclasses; anything else is passed to error and yields an empty string.
        if (doc.getClass() == RdrDoc.class) { return getString(R.string.dln_text_base_doc_num_rdr, doc.docNum); }
        if (doc.getClass() == InvDoc.class) { return getString(R.string.dln_text_base_doc_num_inv, doc.docNum); }
        error("Unsupported base document type: " + doc.getClass());
        return "";
    }

    @Override
    protected void getBaseDocLines(Document doc, ResultHandler<List<? extends Line<?>>> onSuccess, ExceptionHandler onFailure) {
        // Dispatch by exact class as in getBaseDocNumText; for an unsupported type neither handler
        // is called, only error.
        if (doc.getClass() == RdrDoc.class) { B1IO.in().getRdrOpenLines(doc.docId, onSuccess::run, onFailure); } else
        if (doc.getClass() == InvDoc.class) { B1IO.in().getInvOpenLines(doc.docId, onSuccess::run, onFailure); }
        else { error("Unsupported base doc type: " + doc.getClass()); }
    }

    @Override protected void getBaseDocTextLines(Document doc, ResultHandler<List<TextLine>> onSuccess, ExceptionHandler onFailure) {
        if (doc.getClass() == RdrDoc.class) { B1IO.in().getRdrTextLines(doc.docId, onSuccess, onFailure); } else
        if (doc.getClass() == InvDoc.class) { B1IO.in().getInvTextLines(doc.docId, onSuccess, onFailure); }
        else { error("Unsupported base doc type: " + doc.getClass()); }
    }

    /**
     * Outside COATING the lines always come from super. When pklLines is non-empty, sales-list
     * items of the same RdrDoc are also fetched and appended asynchronously. Under COATING the
     * intent's coating scan is applied to the first new line with the same item, or an alert is
     * shown if there is none.
     */
    @Override protected List<DlnLine> createLinesBasedOnLines(List<? extends Line<?>> lines) {
        if (Profile.prof != COATING) {
            if (pklLines == null) { return super.createLinesBasedOnLines(lines); }
            // Takes the document of the first base line, so this branch expects at least one base
            // line.
            if (!pklLines.isEmpty()) { handleSalesItems(lines.get(0).document.docId); }
            return super.createLinesBasedOnLines(lines);
        }
        List<DlnLine> newItems = super.createLinesBasedOnLines(lines);
        if (coatingItem != null) {
            DlnLine takenLine = find(newItems, line -> line.item.equals(coatingItem));
            if (takenLine == null) {
                Alert.show(this, "Artikel nicht im Auftrag gefunden");
            } else {
                applyCoatingScan(takenLine, coatingUnit, coatingBatchNumber, coatingQuantity);
            }
        }
        return newItems;
    }

    /**
     * Fetches the open RdrDoc lines and adds every line whose item is a sales list, with its
     * quantity preset to the full open quantity. It goes through addItem so those lines also enter
     * the current package. A failed fetch only closes the progress dialog.
     */
    private void handleSalesItems(int docId) {
        showProgressDialog();
        B1IO.in().getRdrOpenLines(docId, lines -> {
            dismissProgressDialog();
            for (int i = 0; i < lines.size(); i++) {
                RdrLine rdrLine = lines.get(i);
                if (rdrLine.item.isSalesList) {
                    DlnLine newLine = createLineBasedOnLine(rdrLine);
                    newLine.quantity = newLine.openQuantity;
                    addItem(newLine);
                }
            }
        }, this::dismissProgressDialog);
    }

    @Override protected Class<?> getQuantityInputActivityClass() { return DlnQuantityInputActivity.class; }
    @Override protected Class<?> getListItemEditorActivityClass() { return DlnEditLineActivity.class; }
    @Override protected Class<?> getBatchesActivityClass() { return DlnBatchesActivity.class; }
    @Override protected Class<?> getSerialsActivityClass() { return DlnSerialsActivity.class; }
    @Override protected Class<?> getLocationsActivityClass() { return DlnLocationsActivity.class; }
    @Override protected Class<?> getDocEditorActivityClass() { return DlnEditDocActivity.class; }

    /**
     * Pairs the base line with the first PklLine whose baseLine equals it; the pairing is null
     * when there are no pkl lines or none match.
     */
    @Override protected DlnLine createLineBasedOnLine(Line<?> line) {
        PklLine pklLine = pklLines == null ? null : find(pklLines, pkl -> pkl.baseLine.equals(line));
        return new DlnLine(line, pklLine);
    }
    @Override protected DlnLine createNewListItem() { return new DlnLine(); }
    @Override protected Unit getDefaultUnit(Item item) { return item.getSalesUnit(); }

    /**
     * Runs only on a fresh start, not on a restored state. It creates an empty packing slip and
     * group 1, since curPackGroup is still null. The group has no packages, so curPackage stays
     * null until the user creates one.
     */
    @Override protected void onFirstCreate(IntentDecoder dec) {
        super.onFirstCreate(dec);
        if (opts.dlnPackagingDirect) {
            state.packingSlip = new DlnPackingSlip();
            newPackageGroup();
        }
    }

    /**
     * super adds the line first, because addLineToCurrentPackage finds the line's index by
     * identity in getItems().
     */
    @Override protected void addItem(DlnLine item) {
        super.addItem(item);
        if (opts.dlnPackagingDirect) { addLineToCurrentPackage(item); }
    }

    /**
     * Package lines pointing at the insert position or later move up by one before the new line is
     * recorded. Example: inserting at 2 turns references 0, 2, 3 into 0, 3, 4, and the new line's
     * entries get index 2.
     */
    @Override protected void addItem(int index, DlnLine item) {
        super.addItem(index, item);
        if (opts.dlnPackagingDirect) {
            for (DlnPackage pkg : state.packingSlip.packages) {
                for (DlnPackageLine pkgLine : pkg.lines) {
                    if (pkgLine.dlnLineIndex >= index) { pkgLine.dlnLineIndex++; }
                }
            }
            addLineToCurrentPackage(item);
        }
    }

    @Override protected void addItems(Collection<? extends DlnLine> items) {
        super.addItems(items);
        if (opts.dlnPackagingDirect) {
            for (DlnLine item : items) { addLineToCurrentPackage(item); }
        }
    }

    /**
     * Replacing is done as removal plus insertion so that both package overrides run: the old
     * line's package entries are dropped, and the new line's contents go to the current package.
     */
    @Override protected void replaceItem(int index, DlnLine item) {
        removeItem(index);
        addItem(index, item);
    }

    /**
     * Does nothing without a current package. A batch line gives one package line per batch with a
     * non-zero assigned quantity, converted to the line unit. A serial line gives one package line
     * of quantity 1 per serial. Any other line gives one package line only if its quantity is
     * positive.
     */
    private void addLineToCurrentPackage(DlnLine line) {
        if (state.curPackage == null) { return; }
        int lineIndex = indexOf(getItems(), l -> l == line);
        if (line.useBatches()) {
            for (Batch batch : line.batches) {
                if (batch.getAssignedQuantity() == 0) { continue; }
                DlnPackageLine pkgLine = new DlnPackageLine();
                pkgLine.item = line.item;
                pkgLine.unit = line.unit;
                pkgLine.batchNumber = batch.batchNumber;
                pkgLine.quantity = line.getBatchQuantityInLineUnit(batch);
                pkgLine.dlnLineIndex = lineIndex;
                state.curPackage.lines.add(pkgLine);
            }
        } else if (line.useSerials()) {
            for (Serial serial : line.serials) {
                DlnPackageLine pkgLine = new DlnPackageLine();
                pkgLine.item = line.item;
                pkgLine.unit = line.unit;
                pkgLine.serialNumber = serial.serialNumber;
                pkgLine.quantity = 1;
                pkgLine.dlnLineIndex = lineIndex;
                state.curPackage.lines.add(pkgLine);
            }
        } else if (line.getQuantity() > 0) {
            DlnPackageLine pkgLine = new DlnPackageLine();
            pkgLine.item = line.item;
            pkgLine.unit = line.unit;
            pkgLine.quantity = line.getQuantity();
            pkgLine.dlnLineIndex = lineIndex;
            state.curPackage.lines.add(pkgLine);
        }
    }

    /**
     * Drops the package lines of the removed line and shifts higher references down by one, so
     * that for example 0, 1, 3 with 1 removed becomes 0, 2. Packages left empty are then removed,
     * and a new package is started if none remain.
     */
    @Override protected void removeItem(int index) {
        super.removeItem(index);
        if (!opts.dlnPackagingDirect) { return; }
        for (DlnPackage pkg : state.packingSlip.packages) {
            for (DlnPackageLine pkgLine : filter(pkg.lines, l -> l.dlnLineIndex == index)) {
                pkg.lines.remove(pkgLine);
            }
            for (DlnPackageLine pkgLine : pkg.lines) {
                if (pkgLine.dlnLineIndex > index) { pkgLine.dlnLineIndex--; }
            }
        }
        for (DlnPackage emptyPackage : filter(state.packingSlip.packages, p -> p.lines.isEmpty())) {
            state.packingSlip.packages.remove(emptyPackage);
        }
        // Renumbers across the whole slip, regardless of group, so numbers stay gapless. Example:
        // packages 1, 2, 3 with 2 emptied become 1 and 2.
        int nr = 0;
        for (DlnPackage pkg : state.packingSlip.packages) {
            pkg.number = ++ nr;
        }
        // newPackage may open the type dialog or fetch an SSCC before the package exists.
        if (state.packingSlip.packages.isEmpty()) { newPackage(null, null, null); }
    }

    /**
     * Package groups are kept; only the packages are cleared, and a fresh package is started in
     * the current group.
     */
    @Override protected void clearItems() {
        super.clearItems();
        if (opts.dlnPackagingDirect) {
            state.packingSlip.packages.clear();
            newPackage(null, null, null);
        }
    }

    /**
     * Each quantity entry point refuses to start in packaging-direct mode without a current
     * package, because the hooks that follow write into state.curPackage.
     */
    @Override protected void showQuantityInputActivity(int index, DlnLine item) {
        if (opts.dlnPackagingDirect && state.curPackage == null) {
            Alert.show(this, R.string.dln_lines_alert_create_package);
            return;
        }
        super.showQuantityInputActivity(index, item);
    }

    @Override protected void showQuantityInputActivity(Item item, Unit unit, double quantity,
            Warehouse warehouse, boolean returnFirstBatchQuantity, String batchNumber,
            String serialNumber, Date batchDueDate, Date expiryDate, String locationCode,
            boolean returnFirstExpiryQuantity, String dln_expiry_date_fieldKey) {
        if (opts.dlnPackagingDirect && state.curPackage == null) {
            Alert.show(this, R.string.dln_lines_alert_create_package);
            return;
        }
        super.showQuantityInputActivity(item, unit, quantity, warehouse, returnFirstBatchQuantity,
                batchNumber, serialNumber, batchDueDate, expiryDate, locationCode,
                returnFirstExpiryQuantity, dln_expiry_date_fieldKey);
    }

    @Override protected void showQuantityDialog(DlnLine item) {
        if (opts.dlnPackagingDirect && state.curPackage == null) {
            Alert.show(this, R.string.dln_lines_alert_create_package);
            return;
        }
        super.showQuantityDialog(item);
    }

    /**
     * The amount is added to this line's entry in the current package, and the entry is created
     * with the line unit if it is missing.
     */
    @Override protected void addLineQuantity(DlnLine item, double quantity) {
        super.addLineQuantity(item, quantity);
        if (!opts.dlnPackagingDirect || state.curPackage == null) { return; }
        getCurrentPackageLine(item).quantity += quantity;
    }

    /**
     * The batch's assigned quantity, converted by the line into its own unit, is added to the
     * package entry for this line and batch.
     */
    @Override protected void addBatch(DlnLine item, Batch batch) {
        super.addBatch(item, batch);
        if (!opts.dlnPackagingDirect) { return; }
        getCurrentPackageLine(item, batch).quantity += item.getBatchQuantityInLineUnit(batch);
    }

    /**
     * The added amount is in the batch unit, so it is converted to the package line's unit before
     * summing.
     */
    @Override protected void addBatchQuantity(DlnLine item, Batch batch, double quantity) {
        super.addBatchQuantity(item, batch, quantity);
        if (!opts.dlnPackagingDirect || state.curPackage == null) { return; }
        DlnPackageLine pkgLine = getCurrentPackageLine(item, batch);
        pkgLine.quantity += Unit.convert(quantity, batch.unit, pkgLine.unit);
    }

    /**
     * The location's whole assigned quantity is converted from the location unit and added to the
     * batch's package entry.
     */
    @Override protected void addBatchLocation(DlnLine item, Batch batch, Location location) {
        super.addBatchLocation(item, batch, location);
        if (!opts.dlnPackagingDirect) { return; }
        DlnPackageLine pkgLine = getCurrentPackageLine(item, batch);
        double quantity = Unit.convert(location.assignedQuantity, location.unit, pkgLine.unit);
        pkgLine.quantity += quantity;
    }

    /**
     * Only the newly added amount is converted and summed, unlike addBatchLocation, which adds the
     * location's full assigned quantity.
     */
    @Override protected void addBatchLocationQuantity(DlnLine item, Batch batch,
            Location location, double quantity) {
        super.addBatchLocationQuantity(item, batch, location, quantity);
        if (!opts.dlnPackagingDirect) { return; }
        DlnPackageLine pkgLine = getCurrentPackageLine(item, batch);
        pkgLine.quantity += Unit.convert(quantity, location.unit, pkgLine.unit);
    }

    /**
     * Each serial becomes its own package line in the item's stock unit with quantity 1; entries
     * are appended, never merged.
     */
    @Override protected void addSerials(DlnLine item, List<Serial> serials) {
        super.addSerials(item, serials);
        if (!opts.dlnPackagingDirect) { return; }
        int lineIndex = indexOf(getItems(), l -> l == item);
        for (Serial serial : serials) {
            DlnPackageLine pkgLine = new DlnPackageLine();
            pkgLine.dlnLineIndex = lineIndex;
            pkgLine.item = item.item;
            pkgLine.unit = item.item.unitStock;
            pkgLine.serialNumber = serial.serialNumber;
            pkgLine.quantity = 1;
            state.curPackage.lines.add(pkgLine);
        }
    }

    /**
     * As with addBatchLocation, but summed into the line's single entry without a batch number.
     */
    @Override protected void addLocation(DlnLine item, Location location) {
        super.addLocation(item, location);
        if (!opts.dlnPackagingDirect) { return; }
        DlnPackageLine pkgLine = getCurrentPackageLine(item);
        double quantity = Unit.convert(location.assignedQuantity, location.unit, pkgLine.unit);
        pkgLine.quantity += quantity;
    }

    @Override protected void addLocationQuantity(DlnLine item, Location location, double quantity) {
        super.addLocationQuantity(item, location, quantity);
        if (!opts.dlnPackagingDirect) { return; }
        DlnPackageLine pkgLine = getCurrentPackageLine(item);
        pkgLine.quantity += Unit.convert(quantity, location.unit, pkgLine.unit);
    }

    /**
     * Overwrites rather than adds: the package entry takes the dialog's quantity and unit, so an
     * earlier amount in this package is replaced.
     */
    @Override protected void quantityDialogFinished(DlnLine item, double quantity, Unit unit) {
        super.quantityDialogFinished(item, quantity, unit);
        if (!opts.dlnPackagingDirect) { return; }
        DlnPackageLine pkgLine = getCurrentPackageLine(item);
        pkgLine.quantity = quantity;
        pkgLine.unit = unit;
    }

    /**
     * Resolves the line's index by identity and returns the first entry in the current package
     * that points at it. If there is none, a new entry is created with the line's item and unit
     * and appended.
     */
    private DlnPackageLine getCurrentPackageLine(DlnLine item) {
        int lineIndex = indexOf(getItems(), l -> l == item);
        DlnPackageLine pkgLine = find(state.curPackage.lines, l -> l.dlnLineIndex == lineIndex);
        if (pkgLine == null) {
            pkgLine = new DlnPackageLine();
            pkgLine.item = item.item;
            pkgLine.unit = item.unit;
            pkgLine.dlnLineIndex = lineIndex;
            state.curPackage.lines.add(pkgLine);
        }
        return pkgLine;
    }

    /**
     * Matches on both line index and batch number, so each batch of a line has its own entry per
     * package.
     */
    private DlnPackageLine getCurrentPackageLine(DlnLine item, Batch batch) {
        int lineIndex = indexOf(getItems(), l -> l == item);
        DlnPackageLine pkgLine = find(state.curPackage.lines, l ->
                l.dlnLineIndex == lineIndex && l.batchNumber.equals(batch.batchNumber));
        if (pkgLine == null) {
            pkgLine = new DlnPackageLine();
            pkgLine.item = item.item;
            pkgLine.unit = item.unit;
            pkgLine.batchNumber = batch.batchNumber;
            pkgLine.dlnLineIndex = lineIndex;
            state.curPackage.lines.add(pkgLine);
        }
        return pkgLine;
    }

    /**
     * The food package type label is shown only when the base line has a non-empty
     * foodPackageType; otherwise it is hidden so recycled views don't keep an old text.
     */
    @Override protected void prepareView(ListItemView<LineViews, DlnLine> view) {
        super.prepareView(view);
        LineViews l = view.views;
        DlnLine item = view.item;
        RdrLine baseLine = (RdrLine) item.baseLine;
        if (item.baseLine == null || !Str.nonempty(baseLine.foodPackageType)) {
            l.packageTypeTextView.setVisibility(View.GONE);
        } else {
            l.packageTypeTextView.setVisibility(View.VISIBLE);
            l.packageTypeTextView.setText(getString(R.string.dln_lines_text_food_package_type, baseLine.foodPackageType));
        }
    }

    /**
     * Sends the current lines and packing slip to DlnPackagesActivity; the edited slip replaces
     * the current one in onActivityResult.
     */
    public void onClickPackagesButton(View view) {
        IntentEncoder enc = new IntentEncoder(this, DlnPackagesActivity.class)
                .put("lines", getItems())
                .put("packing slip", state.packingSlip);
        startActivityForResult(enc.finish(), REQUEST_PACKAGE_LIST);
    }

    public void onClickNewPackageButton(View view) {
        newPackage(null, null, null);
    }

    /**
     * Moves to the group numbered one lower and selects its last package.
     * afterPackageOrGroupChange enables this button only while the group number is above 1.
     */
    public void onClickPackageGroupDecrementButton(View view) {
        state.curPackGroup = find(state.packingSlip.packageGroups, g -> g.number == state.curPackGroup.number - 1);
        state.curPackage = lastPackageInGroup();
        afterPackageOrGroupChange();
    }

    /**
     * Under SRV the current group's dimensions must be entered first; nextPackageGroup runs only
     * after valid input.
     */
    public void onClickPackageGroupIncrementButton(View view) {
        if (Profile.prof == SRV) {
            promptForDimensions(state.curPackGroup, this::nextPackageGroup);
        } else {
            nextPackageGroup();
        }
    }

    /**
     * Reuses an existing group with the next number if there is one; otherwise a new group is
     * appended.
     */
    private void nextPackageGroup() {
        DlnPackageGroup nextGroup = find(state.packingSlip.packageGroups, g -> g.number == state.curPackGroup.number + 1);
        if (nextGroup != null) {
            state.curPackGroup = nextGroup;
            state.curPackage = lastPackageInGroup();
            afterPackageOrGroupChange();
        } else {
            newPackageGroup();
        }
    }

    /**
     * The first group is numbered 1, and each later one is the current group's number plus one.
     */
    private void newPackageGroup() {
        DlnPackageGroup group = new DlnPackageGroup();
        group.number = state.curPackGroup != null ? 1 + state.curPackGroup.number : 1;
        addPackageGroup(group);
    }

    /**
     * Stored dimensions are 100 times the entered whole number. Entering 40 stores 4000, and
     * reopening prefills format(40.0). A stored 0 leaves the field empty. If any parsed value is
     * 0, an alert is shown and andThen is not run.
     */
    private void promptForDimensions(DlnPackageGroup packageGroup, Runnable andThen) {
        String defL = packageGroup.length == 0 ? null : format(packageGroup.length / 100.0);
        String defW = packageGroup.width == 0 ? null : format(packageGroup.width / 100.0);
        String defH = packageGroup.height == 0 ? null : format(packageGroup.height / 100.0);
        List<InputDefinition> defs = Arrays.asList(
                new InputDefinition("l", "Länge (cm)", null, defL),
                new InputDefinition("w", "Breite (cm)", null, defW),
                new InputDefinition("h", "Höhe (cm)", null, defH)
        );
        InputsDialog dialog = new InputsDialog(this);
        dialog.show(R.string.dln_lines_dialog_title_pack_dimensions, defs, texts -> {
            int l = parseInt(texts.get("l"));
            int w = parseInt(texts.get("w"));
            int h = parseInt(texts.get("h"));
            if (l == 0 || w == 0 || h == 0) {
                Alert.show(this, "Bitte Eingaben überprüfen.");
                return;
            }
            packageGroup.length = l * 100;
            packageGroup.width = w * 100;
            packageGroup.height = h * 100;
            andThen.run();
        });
    }

    /**
     * The new group becomes current. Its last package, usually none, becomes the current package,
     * and the footer is refreshed.
     */
    private void addPackageGroup(DlnPackageGroup newPackageGroup) {
        state.curPackGroup = newPackageGroup;
        state.packingSlip.packageGroups.add(newPackageGroup);
        state.curPackage = lastPackageInGroup();
        afterPackageOrGroupChange();
    }

    /**
     * Works in recursive stages. A null package is created with number count+1 in the current
     * group. A null type is resolved automatically when only one type exists, or through the
     * dialog otherwise. An SSCC is fetched first when generation is on and the type needs one.
     * Only then is the package stored and selected.
     */
    private void newPackage(DlnPackage curPackage, PackageType type, String sscc) {
        if (curPackage == null) {
            DlnPackage pkg = new DlnPackage();
            pkg.number = state.packingSlip.packages.size() + 1;
            pkg.group = state.curPackGroup.number;
            newPackage(pkg, type, sscc);
            return;
        }
        if (type == null && !packageTypes.isEmpty()) {
            // Since packageTypes starts with the dummy, a backend with no types gives a list of
            // size 1, and the package gets no type without a dialog.
            if (packageTypes.size() == 1) {
                newPackage(curPackage, packageTypes.get(0), sscc);
            } else {
                showPackageTypeDialog(type_ -> newPackage(curPackage, type_, sscc));
            }
            return;
        }
        if (opts.dlnPackagingSsccGen && sscc == null && type != null && type.needsSscc) {
            showProgressDialog();
            PackageType type_ = type;
            Async.run(B1IO.in()::getNextSscc, newSscc -> {
                dismissProgressDialog();
                newPackage(curPackage, type_, newSscc);
            }, this::dismissProgressDialog);
            return;
        }
        // The dummy entry maps to null, which packageToString renders as a package without type.
        curPackage.type = type == dummyPackageType ? null : type;
        curPackage.sscc = sscc;
        state.curPackage = curPackage;
        state.packingSlip.packages.add(curPackage);
        afterPackageOrGroupChange();
        // Lines added while no package existed were not recorded, so package 1 receives the full
        // contents of every current line.
        if (curPackage.number == 1) {
            for (DlnLine line : getItems()) { addLineToCurrentPackage(line); }
        }
    }

    /**
     * Alerts instead of opening the dialog when types are still unloaded or empty.
     */
    private void showPackageTypeDialog(ResultHandler<PackageType> handler) {
        if (packageTypes == null || packageTypes.isEmpty()) {
            Alert.show(this, R.string.dln_packages_alert_no_types); return;
        }
        packageTypeDialog.show(R.string.dln_lines_dialog_title_package_type, packageTypes, handler);
    }

    /**
     * Offers only the packages of the current group; picking one makes it current and refreshes
     * the footer.
     */
    private void showPackageSelection() {
        List<DlnPackage> packages = packagesInCurrentGroup();
        if (packages.isEmpty()) { return; }
        ListDialog<DlnPackage> dialog = new ListDialog<>(this, this::packageToString);
        dialog.show(R.string.dln_lines_dialog_title_change_package, packages, pkg -> {
            state.curPackage = pkg;
            afterPackageOrGroupChange();
        });
    }

    /**
     * SRV labels show only the number; otherwise the type name is added, or the no-type text when
     * type is null.
     */
    private String packageToString(DlnPackage pkg) {
        if (Profile.prof == SRV) {
            return getString(R.string.dln_lines_text_package_srv, pkg.number);
        }
        if (pkg.type == null) {
            return getString(R.string.dln_lines_text_package_no_type, pkg.number);
        }
        return getString(R.string.dln_lines_text_package, pkg.number, pkg.type.name);
    }

    /**
     * Writes the group text and the package text as two lines. Decrementing is enabled only above
     * group 1, which keeps the decrement handler from looking for group 0.
     */
    private void afterPackageOrGroupChange() {
        String pkgGroupText = getString(Profile.prof == SRV
                        ? R.string.dln_lines_text_package_group_srv
                        : R.string.dln_lines_text_package_group,
                state.curPackGroup.number);
        DlnPackage curPkg = state.curPackage;
        String pkgText = curPkg == null ? getString(R.string.dln_lines_text_no_package) : packageToString(curPkg);
        footer.packageAndGroupTextView.setText(pkgGroupText + "\n" + pkgText);
        footer.groupDecrementButton.setEnabled(state.curPackGroup.number > 1);
    }

    /**
     * The last package by slip order, or null for a group without packages.
     */
    private DlnPackage lastPackageInGroup() {
        List<DlnPackage> pkgsInGroup = packagesInCurrentGroup();
        if (pkgsInGroup.isEmpty()) { return null; }
        return pkgsInGroup.get(pkgsInGroup.size() - 1);
    }

    private List<DlnPackage> packagesInCurrentGroup() {
        return filter(state.packingSlip.packages, p -> p.group == state.curPackGroup.number);
    }

    /**
     * The returned slip holds new objects, so the current group is looked up again by number and
     * the current package is reset to that group's last package.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder dec) {
        super.onActivityResult(requestCode, resultCode, dec);
        if (resultCode != RESULT_OK) { return; }
        if (requestCode == REQUEST_PACKAGE_LIST) {
            state.packingSlip = dec.getModel("packing slip");
            state.curPackGroup = find(state.packingSlip.packageGroups, g -> g.number == state.curPackGroup.number);
            state.curPackage = lastPackageInGroup();
            afterPackageOrGroupChange();
        }
    }

    /**
     * While the type dialog is open, a scanned text that exactly equals a type name selects it.
     * Any other text falls through to the normal barcode handling.
     */
    @Override
    public void handleRawTextBarcode(String keyInput) {
        if (packageTypeDialog.isShowing()) {
            PackageType pt = find(packageTypes, t -> t.name.equals(keyInput));
            if (pt != null) {
                packageTypeDialog.choose(pt);
                return;
            }
        }
        super.handleRawTextBarcode(keyInput);
    }

    /**
     * In packaging-direct mode, a GS1 code that carries an SSCC starts a new package with that
     * SSCC. Because sscc is non-null, no SSCC is generated, but a type is still chosen.
     */
    @Override
    public void handleGS1(GS1 gs1) {
        if (opts.dlnPackagingDirect) {
            String sscc = gs1.getSscc();
            if (sscc != null) {
                newPackage(null, null, sscc);
                return;
            }
        }
        super.handleGS1(gs1);
    }

    /**
     * Only COATING scans with GS1 data are routed here. getCoatingRdrDocId of 0 means a plain item
     * scan; any other value is a document id compared against base line docIds.
     */
    @Override
    protected void handleBarcode(Barcode barcode) {
        if (Profile.prof != COATING) { super.handleBarcode(barcode); return; }
        if (scannedGS1Data == null) { super.handleBarcode(barcode); return; }
        int rdrDocNum = scannedGS1Data.getCoatingRdrDocId();
        if (rdrDocNum == 0) {
            handleCoatingBarcode(barcode);
        } else {
            handleCoatingDocScan(rdrDocNum, barcode);
        }
    }

    /**
     * A scan adds 1 to the first line with the same item. Otherwise a new line is created in the
     * barcode's unit and the item's default warehouse with quantity 1.
     */
    private void handleCoatingBarcode(Barcode barcode) {
        DlnLine dlnLine = find(getItems(), l -> l.item.equals(barcode.item));
        if (dlnLine != null) {
            addLineQuantity(dlnLine, 1);
        } else {
            dlnLine = createNewListItem();
            dlnLine.item = barcode.item;
            dlnLine.setUnit(barcode.unit);
            dlnLine.warehouse = barcode.item.defaultWarehouse;
            dlnLine.quantity = 1;
            addItem(dlnLine);
        }
    }

    /**
     * Looks for a line whose base line belongs to that document and item. If one exists the scan
     * is applied directly; otherwise the document's open lines are fetched.
     */
    private void handleCoatingDocScan(int rdrDocNum, Barcode barcode) {
        Item item = barcode.item;
        Unit unit = barcode.unit;
        String batchNumber = scannedGS1Data.getBatchNumber();
        double quantity = scannedGS1Data.getQuantity();

        DlnLine takenLine = find(getItems(), dlnLine -> {
            Line<?> baseLine = dlnLine.baseLine;
            return baseLine != null && baseLine.document.docId == rdrDocNum && baseLine.item.equals(item);
        });
        if (takenLine != null) {
            applyCoatingScan(takenLine, unit, batchNumber, quantity);
            refreshList();
        } else {
            handleCoatingScanForNewLine(rdrDocNum, item, unit, batchNumber, quantity);
        }
    }

    /**
     * Takes the first open line of the document with the scanned item, adds it through addItem so
     * packaging sees it, then applies the scan.
     */
    private void handleCoatingScanForNewLine(int rdrDocNum, Item item, Unit unit,
            String batchNumber, double quantity) {
        showProgressDialog();
        B1IO.in().getRdrOpenLines(rdrDocNum, lines -> {
            dismissProgressDialog();
            RdrLine rdrLine = find(lines, l -> l.item.equals(item));
            if (rdrLine == null) {
                Alert.show(this, "Auftrag / Artikel nicht gefunden");
                return;
            }
            DlnLine newLine = createLineBasedOnLine(rdrLine);
            addItem(newLine);
            applyCoatingScan(newLine, unit, batchNumber, quantity);
            refreshList();
        }, this::dismissProgressDialog);
    }

    /**
     * Sets the line's unit to the scanned one. Batch lines add to the batch with the scanned
     * number, creating it with the scan's unit and the line's warehouse if missing. Quantities go
     * through the overridden hooks so the package entries follow.
     */
    private void applyCoatingScan(DlnLine dlnLine, Unit unit, String batchNumber, double quantity) {
        dlnLine.setUnit(unit);
        if (dlnLine.useBatches()) {
            Batch batch = find(dlnLine.batches, b -> b.batchNumber.equals(batchNumber));
            if (batch == null) {
                batch = new Batch();
                batch.batchNumber = batchNumber;
                batch.item = dlnLine.item;
                batch.unit = unit;
                batch.warehouse = dlnLine.warehouse;
                dlnLine.batches.add(batch);
            }
            addBatchQuantity(dlnLine, batch, quantity);
        } else {
            addLineQuantity(dlnLine, quantity);
        }
    }

    /**
     * Base line warehouses are overridden only when no pkl lines were passed in.
     */
    @Override protected boolean overrideBaseLineWarehouses() { return pklLines == null; }
    @Override protected boolean useExistingItems() { return true; }

    /**
     * Finishing is chained: the unpicked-serials prompt, then the packaging check, then
     * super.finishWithItems. Each prompt continues the chain through the runnable it is given.
     */
    @Override protected void finishWithItems(List<DlnLine> items) {
        checkSerialsAndFinish(items);
    }

    private void checkSerialsAndFinish(List<DlnLine> items) {
        if (exists(items, line -> exists(line.serials, serial -> !serial.isPicked))) {
            Alert.prompt(this, R.string.dln_lines_prompt_unpicked_serials, () -> checkPackagingAndFinish(items));
        } else {
            checkPackagingAndFinish(items);
        }
    }

    private void checkPackagingAndFinish(List<DlnLine> items) {
        if (!opts.dlnPackagingDirect) {
            super.finishWithItems(items);
            return;
        }
        // Non-empty remaining contents mean some line quantities are not yet in any package, so
        // the user is asked before finishing.
        if (!getRemainingContents(items, state.packingSlip.packages).isEmpty()) {
            Alert.prompt(this, R.string.dln_lines_prompt_unfinished_packaging, () -> super.finishWithItems(items));
        } else {
            super.finishWithItems(items);
        }
    }

    /**
     * The document editor receives the packing slip only in packaging-direct mode.
     */
    @Override protected void fillDocEditorIntent(IntentEncoder enc) {
        super.fillDocEditorIntent(enc);
        if (opts.dlnPackagingDirect) {
            enc.put("packing slip", state.packingSlip);
        }
    }

    /**
     * curPackGroup is an entry of packingSlip.packageGroups, and curPackage is either null or one
     * of packingSlip.packages belonging to that group.
     */
    static class State extends AddLinesActivity.State<DlnLine> {
        private DlnPackingSlip packingSlip;
        private DlnPackage curPackage;
        private DlnPackageGroup curPackGroup;
    }

    /**
     * Filled by init(views.footerFrame) in onCreate from the footer layout.
     */
    private static class FooterViews extends ViewsDeclarator {
        private Button packagesButton;
        private Button newPackageButton;
        private Button groupDecrementButton;
        private Button groupIncrementButton;
        private TextView packageAndGroupTextView;
    }

}
