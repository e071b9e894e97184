/*
 * Edits the lines of one DlnPackage that arrives by intent, alongside all DlnLine entries and the
 * other packages of the same document. Each line is keyed by a pack unit: item, unit, batch and
 * serial. Lines are added by picking from a remaining-contents screen or by scanning a barcode,
 * and can be edited by tapping them. Every quantity is capped by the remaining contents, which are
 * recomputed on each use from the DlnLine list minus the other packages and the lines currently in
 * the list. On OK, the current list replaces the package's lines and the package is returned as
 * the activity result.
 */
package de.cyletix.wms.ui.dln;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.dln.DlnContents;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.dln.DlnPackUnit;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.dln.DlnPackageLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.generic.ListItemEditor;
import de.cyletix.wms.ui.generic.QuantityDialog;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.List;

public class DlnPackageLinesActivity extends ListActivity<ListActivity.State<DlnPackageLine>, DlnPackageLine, DlnPackageLinesActivity.LineViews> implements ListItemEditor<DlnPackage> {

    /**
     * Intent keys under which the caller passes the DlnLine list and the other packages, both read
     * in onCreate.
     */
    public static final String DLN_LINES = "dln lines";
    public static final String OTHER_PACKAGES = "other packages";
    /**
     * Request code that onActivityResult compares against to recognise the pack unit chosen on the
     * remaining-pack-units screen.
     */
    private final int REQUEST_PACK_UNIT = genInt();
    private DlnPackage dlnPackage;
    private List<DlnLine> dlnLines;
    private List<DlnPackage> otherPackages;
    private HeaderViews header;

    /**
     * Batch and serial from the last GS1 scan, stored before the barcode lookup and read in its
     * callback; a raw-text scan does not change them.
     */
    private String scannedBatchNumber, scannedSerialNumber;
    /**
     * Set just before the batch or serial text dialog opens, so handleGS1 can tell which kind of
     * number a scan should supply.
     */
    private Item scannedItem;

    private final QuantityDialog quantityDialog = new QuantityDialog();
    private final TextInputDialog textDialog = new TextInputDialog();

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        views.topButton.setVisibility(View.VISIBLE);
        views.bottomButton.setVisibility(View.VISIBLE);
        views.bottomButton.setText(R.string.ok);
        views.topButton.setText(R.string.dln_package_lines_button_add);

        // These three fields must be filled before updateHeader, because remainingContents reads
        // dlnLines and otherPackages.
        dlnPackage = getEditedListItem(intentDecoder);
        dlnLines = intentDecoder.getModelList(DLN_LINES);
        otherPackages = intentDecoder.getModelList(OTHER_PACKAGES);

        header = new HeaderViews().init(views.headerFrame);
        header.packageTextView.setText(getString(R.string.dln_package_lines_text_package_unit, dlnPackage.number));
        updateHeader();

        // Keeps batch and serial numbers entered in the dialog from being empty.
        textDialog.emptyInputAllowed = false;
    }

    private void updateHeader() {
        header.remainingContentsTextView.setText(getString(R.string.dln_package_lines_text_remaining_contents, remainingContents().size()));
    }

    @Override
        protected void onFirstCreate(IntentDecoder intentDecoder) {
        super.onFirstCreate(intentDecoder);
        // Seeds the list from the package only on first creation; saveAndRestoreListItems returns
        // true, so recreated activities take their items from the base list's restore instead.
        addItems(dlnPackage.lines);
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_dln_package_lines;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_dln_package_line;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, DlnPackageLine> view) {
        int position = view.position;
        LineViews views = view.views;
        DlnPackageLine line = view.item;
        // Line numbers shown to the user are one-based, so position 0 displays as 1.
        views.lineNumberTextView.setText(getString(R.string.dln_package_lines_text_line_number, position + 1));
        views.itemTextView.setText(getString(R.string.dln_package_lines_text_item, line.item.code, line.item.displayName()));
        // When a line has both a batch and a serial, only the batch is shown.
        if (line.batchNumber != null) {
            views.batchOrSerialTextView.setVisibility(View.VISIBLE);
            views.batchOrSerialTextView.setText(line.batchNumber);
        } else if (line.serialNumber != null) {
            views.batchOrSerialTextView.setVisibility(View.VISIBLE);
            views.batchOrSerialTextView.setText(line.serialNumber);
        } else {
            views.batchOrSerialTextView.setVisibility(View.GONE);
        }
        // A line without a unit passes a null unit name to the number formatter.
        String unitName = line.unit != null ? line.unit.name : null;
        views.quantityTextView.setText(NF.format(line.quantity, unitName));
    }

    @Override
    public void onClickTopButton(View v) {
        // Passes a snapshot of what is still unpacked, which includes the unsaved edits in this
        // list.
        Intent intent = new IntentEncoder(this, DlnRemainingPackUnitsActivity.class)
                .put("remaining contents", remainingContents())
                .finish();
        startActivityForResult(intent, REQUEST_PACK_UNIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PACK_UNIT && resultCode == RESULT_OK) {
            DlnPackUnit packUnit = data.getModel("pack unit");
            promptQuantityForPackUnit(packUnit);
        }
    }

    private void promptQuantityForPackUnit(DlnPackUnit packUnit) {
        double remainingQuantityForPackUnit = remainingQuantityForPackUnit(packUnit);
        // The dialog's maximum is what remains for this pack unit; the chosen unit from the
        // callback is ignored, and the pack unit's own unit is kept.
        quantityDialog.show(this, packUnit.item, UnitFilter.Sales, packUnit.unit, false, remainingQuantityForPackUnit, (quantity, unit) -> {
            addQuantityForPackUnit(packUnit, quantity);
        });
    }

    private void addQuantityForPackUnit(DlnPackUnit packUnit, double quantity) {
        // Re-checks against a freshly computed remainder, which matters for serial scans that call
        // in with quantity 1 without a dialog. For example, remaining 3 and input 5 shows an error
        // and adds nothing.
        if (quantity > remainingQuantityForPackUnit(packUnit)) {
            Alert.show(this, R.string.error_input_over_qty);
        } else {
            DlnPackageLine line = new DlnPackageLine();
            line.item = packUnit.item;
            line.unit = packUnit.unit;
            line.batchNumber = packUnit.batchNumber;
            line.serialNumber = packUnit.serialNumber;
            // Looks for an existing line with the same pack unit fields before the new line has a
            // quantity. A match is merged, so adding 3 to a line holding 2 gives 5.
            DlnPackageLine found = Fn.find(getItems(), line::equals);
            if (found != null) {
                found.quantity += quantity;
                refreshList();
                afterItemsChanged();
            } else {
                line.quantity = quantity;
                addItem(line);
            }
        }
    }

    @Override
    protected void onItemClick(int position, View view, int index, DlnPackageLine line) {
        // The remainder already subtracts this line's own quantity, so that quantity is added
        // back. With 4 remaining and the line at 6, the line may go up to 10.
        double maxQuantityForLine = maxQuantityForLine(line);
        quantityDialog.show(this, line.item, UnitFilter.Sales, line.unit, false, maxQuantityForLine, (quantity, unit) -> {
            if (quantity > maxQuantityForLine) {
                Alert.show(this, R.string.error_input_over_qty);
            } else {
                // The unit chosen in the dialog replaces the line's unit, and the quantity is
                // taken as entered.
                line.unit = unit;
                line.quantity = quantity;
                refreshList();
                afterItemsChanged();
            }
        });
    }

    @Override
    protected void afterItemsChanged() {
        super.afterItemsChanged();
        updateHeader();
    }

    @Override
    protected void finishWithItems(List<DlnPackageLine> list) {
        // Replaces the package's lines in place with the list's current items; the list argument
        // is not used.
        dlnPackage.lines.clear();
        dlnPackage.lines.addAll(getItems());
        setResult(RESULT_OK, new IntentEncoder()
                .put("list item", dlnPackage)
                .finish());
        finish();
    }

    private DlnContents remainingContents() {
        // Copies the list so the temporary package added below never enters otherPackages.
        List<DlnPackage> packages = new ArrayList<>(otherPackages);
        // A throwaway package holding the current list items, so unsaved edits count as already
        // packed.
        DlnPackage dlnPackage = new DlnPackage();
        dlnPackage.lines.addAll(getItems());
        packages.add(dlnPackage);
        return DlnUiUtils.getRemainingContents(dlnLines, packages);
    }

    private double maxQuantityForLine(DlnPackageLine line) {
        return remainingQuantityForPackUnit(new DlnPackUnit(line.item, line.unit, line.batchNumber, line.serialNumber)) + line.quantity;
    }

    private double remainingQuantityForPackUnit(DlnPackUnit packUnit) {
        // A pack unit missing from the remaining contents counts as 0 remaining, so any positive
        // quantity for it is rejected.
        Double remainingQuantity = remainingContents().get(packUnit);
        return remainingQuantity == null ? 0 : remainingQuantity;
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // While the batch or serial dialog is open, a scan completes it. A batch is taken only for
        // batch items and a serial only for serial items; otherwise the scan is dropped.
        if (textDialog.isShowing()) {
            String batchNumber = gs1.getBatchNumber();
            String serialNumber = gs1.getSerialNumber();
            if (scannedItem.hasBatches && Str.nonempty(batchNumber)) {
                textDialog.finish(batchNumber);
            } else if (scannedItem.hasSerials && Str.nonempty(serialNumber)) {
                textDialog.finish(serialNumber);
            }
        } else {
            // Scans without an item barcode are ignored when no dialog is open.
            String itemBarcode = gs1.getItemBarcode();
            if (itemBarcode != null) {
                scannedBatchNumber = gs1.getBatchNumber();
                scannedSerialNumber = gs1.getSerialNumber();
                searchBarcode(itemBarcode);
            }
        }
    }

    @Override
    public void handleRawTextBarcode(String barcode) {
        if (textDialog.isShowing()) {
            // Raw text only fills the dialog; the user still has to confirm it.
            textDialog.setText(barcode);
        } else {
            searchBarcode(barcode);
        }
    }

    private void searchBarcode(String barcode) {
        Toast.showLong(this, R.string.toast_searching_barcode);
        // The lookup is asynchronous, and only the first barcode match is used.
        B1IO.in().getBarcodes(barcode, itemBarcodes -> {
            Toast.cancelCurrent();
            if (itemBarcodes.isEmpty()) {
                Alert.show(this, R.string.error_not_found_barcode);
            } else {
                Item item = itemBarcodes.get(0).item;
                Unit unit = itemBarcodes.get(0).unit;
                // Batch and serial handling both depend on the dlnPackagingBatches option; with it
                // off, the item is added with neither.
                if (Options.opts.dlnPackagingBatches && item.hasBatches) {
                    if (scannedBatchNumber != null) {
                        addPackUnitWithBatchNumber(item, unit, scannedBatchNumber);
                    } else {
                        scannedItem = item;
                        // The dialog callback captures item and unit, so later scans cannot change
                        // which item the number belongs to.
                        textDialog.show(this, R.string.dln_package_lines_dialog_title_batch, s -> addPackUnitWithBatchNumber(item, unit, s));
                    }
                } else if (Options.opts.dlnPackagingBatches && item.hasSerials) {
                    if (scannedSerialNumber != null) {
                        addPackUnitWithSerialNumber(item, unit, scannedSerialNumber);
                    } else {
                        scannedItem = item;
                        textDialog.show(this, R.string.dln_package_lines_dialog_title_serial, s -> addPackUnitWithSerialNumber(item, unit, s));
                    }
                } else {
                    addPackUnit(item, unit);
                }
            }
        }, e -> {
            Toast.cancelCurrent();
            reportException(e);
        });
    }

    private void addPackUnitWithBatchNumber(Item item, Unit unit, String batchNumber) {
        promptQuantityForPackUnit(new DlnPackUnit(item, unit, batchNumber, null));
    }

    private void addPackUnitWithSerialNumber(Item item, Unit unit, String serialNumber) {
        // Each serial number is one piece, so quantity 1 is added directly without a quantity
        // dialog.
        addQuantityForPackUnit(new DlnPackUnit(item, unit, null, serialNumber), 1);
    }

    private void addPackUnit(Item item, Unit unit) {
        promptQuantityForPackUnit(new DlnPackUnit(item, unit, null, null));
    }

    @Override
    protected boolean canDeleteListItem(int i, DlnPackageLine line) {
        // Every line can be deleted; after a deletion its quantity shows up again in the remaining
        // contents.
        return true;
    }

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }

    private static class HeaderViews extends ViewsDeclarator {

        private TextView packageTextView, remainingContentsTextView;

    }

    static class LineViews extends ViewsDeclarator {

        private TextView lineNumberTextView, itemTextView, batchOrSerialTextView, quantityTextView;

    }
}
