/*
 * Lets the user build the lines of a PdnDoc, either from the lines of a PorDoc or PchDoc base
 * document, or with no base document by scanning items. Each scanned item is first matched against
 * the open PorLine entries of the current business partner. A single chosen PorLine is kept in
 * state.lineToAdd until the quantity input returns, and is then merged into the list line with the
 * same base line or added as a new one. Adding, removing and clearing lines, and applying quantity
 * results, each call savePdnDraft. That method writes a PdnDraft to external storage, but only
 * once draftSavingEnabled has been set after the lines are initialised. Profile and Options switch
 * on behaviour such as single batches, generated coating batches and QC alerts.
 */
package de.cyletix.wms.ui.pdn;

import android.content.Intent;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.pch.PchDoc;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.pdn.PdnDraft;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.base.MainMenuActivity;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.Coating;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PdnLinesActivity extends AddLinesActivity<PdnLinesActivity.State, PdnDoc, PdnLine, LinesActivity.LineViews> {

    /**
     * Request code for the PdnBaseLinesActivity that lists the matching PorLine entries;
     * onActivityResult branches on it before checking the result code.
     */
    private final int REQUEST_POR_LINES = genInt();

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        if (Profile.prof == Profile.CHEESE)
            setTitle(R.string.pdn_title_cheese);
    }

    @Override
    protected int getDueDateStringRef(Document doc) {
        // Compares exact classes, so a subclass of PorDoc gets the label from the superclass
        // instead.
        if (doc.getClass() == PorDoc.class)
            return R.string.lines_text_delivery_date;
        return super.getDueDateStringRef(doc);
    }

    @Override
    protected int getDueDateStringRef(Line<?> line) {
        // Every line uses the delivery-date label, whatever its base document type.
        return R.string.lines_text_delivery_date;
    }

    @Override
    protected void afterInitializedLines() {
        super.afterInitializedLines();

        // Until this flag is set, savePdnDraft returns at once, so no draft is written while the
        // lines are still being initialised.
        state.draftSavingEnabled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list each time the activity returns to the front, so changes made while
        // another activity was on top are shown.
        refreshList();
    }

    @Override
    protected boolean useSingleBatchPerLine() {
        // Applies only to CHEESE, and only to lines entered without a base document.
        return Profile.prof == Profile.CHEESE && baseDoc == null;
    }

    @Override
    protected boolean useQuickLineCreation() {
        return Profile.prof == Profile.CHEESE;
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

    @Override
    protected String getDocNumText(Document doc) {
        return getString(R.string.pdn_text_doc_num, doc.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document baseDoc) {
        if (baseDoc.getClass() == PorDoc.class)
            return getString(R.string.pdn_text_base_por_num, baseDoc.docNum);
        if (baseDoc.getClass() == PchDoc.class)
            return getString(R.string.pdn_text_base_pch_num, baseDoc.docNum);

        Util.error("Unsupported base document type: " + baseDoc.getClass());
        return "";
    }

    @Override
    protected void getBaseDocLines(Document doc, ResultHandler<List<? extends Line<?>>> onSuccess, ExceptionHandler onFail) {
        // Fetches base lines by the exact class of the document; for any other class only
        // Util.error runs, and neither onSuccess nor onFail is called.
        if (doc.getClass() == PorDoc.class)
            B1IO.in().getPorLines(doc.docId, onSuccess::run, onFail);
        else if (doc.getClass() == PchDoc.class)
            B1IO.in().getPchLines(doc.docId, onSuccess::run, onFail);
        else
            Util.error("Unsupported base document type: " + doc.getClass());
    }

    @Override
    protected PdnLine createLineBasedOnLine(Line<?> line) {
        return new PdnLine(line);
    }

    @Override
    protected List<PdnLine> createLinesBasedOnLines(List<? extends Line<?>> lines) {
        // With pdnNoDropShip set, base lines whose warehouse is drop-ship are removed. For
        // example, three base lines with one drop-ship warehouse give two PdnLines. Lines without
        // a warehouse are kept.
        if (!Options.opts.pdnNoDropShip)
            return super.createLinesBasedOnLines(lines);

        List<PdnLine> pdnLines = super.createLinesBasedOnLines(lines);
        List<PdnLine> filteredLines = new ArrayList<>();

        for (PdnLine pdnLine : pdnLines)
            if (pdnLine.warehouse != null && pdnLine.warehouse.isDropShip)
                filteredLines.add(pdnLine);

        pdnLines.removeAll(filteredLines);
        return pdnLines;
    }

    @Override
    protected void getBaseDocTextLines(Document doc, ResultHandler<List<TextLine>> onSuccess, ExceptionHandler onFail) {
        if (doc.getClass() == PorDoc.class)
            B1IO.in().getPorTextLines(doc.docId, onSuccess, onFail);
        else if (doc.getClass() == PchDoc.class)
            B1IO.in().getPchTextLines(doc.docId, onSuccess, onFail);
        else
            Util.error("Unsupported base document type: " + doc.getClass());
    }

    /**
     * Items
     */

    @Override
    protected PdnLine createNewListItem() {
        return new PdnLine();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, PdnLine> v) {
        super.prepareView(v);
        LineViews w = v.views;
        PdnLine line = v.item;
        // The base line is read as a PorLine for its new-item flag and its committed quantity;
        // both checks skip lines without a base line.
        PorLine baseLine = (PorLine)line.baseLine;

        if (baseLine != null && baseLine.itemIsNew)
            w.itemCodeTextView.setText(getString(R.string.pdn_lines_text_new_item, line.item.code));

        if (baseLine != null && baseLine.itemCommittedQty != 0) {
            w.committedQtyTextView.setVisibility(View.VISIBLE);
            // The committed quantity is converted from the item's stock unit into the line's unit
            // before it is formatted with the line's unit name.
            String committedQtyText = NF.format(Unit.convert(baseLine.itemCommittedQty, line.item.unitStock, line.unit), line.getUnitName());
            w.committedQtyTextView.setText(getString(R.string.pdn_lines_text_committed_qty, committedQtyText));
        } else {
            w.committedQtyTextView.setVisibility(View.GONE);
        }

        // Runs after the new-item text, so for CHEESE a non-empty free text on the base line
        // replaces that text.
        if (Profile.prof == Profile.CHEESE && line.baseLine != null && Str.nonempty(line.baseLine.freeText))
            w.itemCodeTextView.setText(String.format("%s - %s", line.item.code, line.baseLine.freeText));

        if (Profile.prof == Profile.ALFA)
            w.alfaQCNeededTextView.setVisibility(line.item.alfaQCNeeded ? View.VISIBLE : View.GONE);
    }

    /**
     * Scanning
     */

    @Override
    protected void handleBarcode(Barcode barcode) {
        // Without a base document or base lines, a scan looks for open order lines of this
        // business partner instead of using the generic barcode handling.
        if (baseDoc == null && baseLines == null) {
            selectedItem = barcode.item;
            scannedUnit = barcode.unit;
            searchForMatchingPorLines();
        } else {
            super.handleBarcode(barcode);
        }
    }

    private void searchForMatchingPorLines() {
        // Clears any previously picked line, so the next quantity result cannot be merged into it.
        state.lineToAdd = null;
        showProgressDialog();
        // The progress dialog is dismissed on both success and failure; on failure nothing further
        // happens.
        B1IO.in().getMatchingPorLines(businessPartner.code, selectedItem.code,
                result -> {
                    dismissProgressDialog();
                    handleMatchingPorLines(result);
                },
                this::dismissProgressDialog);
    }

    private void handleMatchingPorLines(List<PorLine> lines) {
        // Matches are offered for selection in PdnBaseLinesActivity. With no match, the quantity
        // input opens directly with the scanned item, unit and GS1 data, and with batch lookup
        // enabled.
        if (lines.size() > 0)
            startActivityForResult(new IntentEncoder(this, PdnBaseLinesActivity.class).put("por lines", lines).put("item", selectedItem).finish(), REQUEST_POR_LINES);
        else
            showQuantityInputActivity(selectedItem, scannedUnit, null, true, null, scannedGS1Data, false, businessPartner.code);
    }

    /**
     * Item and unit of the last scan or item pick, kept between the order-line search and its
     * result. They are plain fields, not part of State.
     */
    private Item selectedItem;
    private Unit scannedUnit;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder decoder) {
        if (requestCode == REQUEST_POR_LINES) {
            // No list back, for example after cancelling, falls back to manual quantity input for
            // the scanned item.
            List<PorLine> lines = decoder.getModelList("por lines");
            if (lines == null) {
                showQuantityInputActivity(selectedItem, scannedUnit, null, true, null, scannedGS1Data, false, businessPartner.code);
            } else if (lines.size() == 1) {
                // With exactly one line, it is held in lineToAdd and the quantity input opens 100
                // ms later via the main loop. Batches are looked up only when the line's quantity
                // is 0.
                PdnLine line = new PdnLine(lines.get(0));
                if (scannedUnit != null)
                    line.setUnit(scannedUnit);

                state.lineToAdd = line;
                Async.runOnMainLoop(100, () -> {
                    boolean findBatches = line.getQuantity() == 0;
                    showQuantityInputActivity(line.item, line.unit, line.warehouse, findBatches, null, scannedGS1Data, false, businessPartner.code);
                });
            } else {
                // With several lines chosen, all are added at once without quantity input, each
                // switched to the scanned unit if a unit was scanned.
                addItems(Fn.map(lines, v -> {PdnLine l = new PdnLine(v); if (scannedUnit != null) l.setUnit(scannedUnit); return l;}));
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_ITEM) {
            // A manually picked item carries no scan data, so GS1 data and unit from an earlier
            // scan are reset before the search.
            selectedItem = decoder.getModel("item");
            scannedGS1Data = null;
            scannedUnit = null;
            searchForMatchingPorLines();
        } else {
            // A cancelled quantity input leaves no picked line to merge the next input into.
            if (requestCode == REQUEST_INPUT && resultCode != RESULT_OK)
                state.lineToAdd = null;
            super.onActivityResult(requestCode, resultCode, decoder);

            // Attachments are part of the draft, so the draft is rewritten after the attachments
            // screen returns.
            if (requestCode == REQUEST_ATTACHMENTS)
                savePdnDraft();
        }
    }

    /**
     * List
     */

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return PdnQuantityInputActivity.class;
    }

    @Override
    protected void quantityInputActivityFinished(PdnLine newLine) {
        // Only a picked base line goes this way. If the list already has a line with an equal
        // baseLine, the quantity result is applied to that line; otherwise the picked line is
        // added first. Picking the same order line twice thus updates one line.
        if (state.lineToAdd != null && state.lineToAdd.baseLine != null) {
            PdnLine existingLine = getCanonicalLine(state.lineToAdd);
            if (existingLine == null) {
                existingLine = state.lineToAdd;
                addItem(state.lineToAdd);
                state.hasUnsavedData = true;
            }

            applyQuantityInputActivityResults(existingLine, newLine);
            refreshList();
            // Cleared afterwards, so the next quantity result takes the generic path.
            state.lineToAdd = null;
        } else {
            super.quantityInputActivityFinished(newLine);
        }
    }

    private PdnLine getCanonicalLine(PdnLine line) {
        // Returns the first list line whose baseLine equals the given one; the caller ensures
        // line.baseLine is not null.
        return Fn.find(getItems(), l -> line.baseLine.equals(l.baseLine));
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return PdnEditLineActivity.class;
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return PdnBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return PdnSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return PdnLocationsActivity.class;
    }

    @Override
    protected Class<?> getDocEditorActivityClass() {
        return PdnEditDocActivity.class;
    }

    @Override
    protected Unit getDefaultUnit(Item item) {
        // pdnUseStockUnit selects the item's stock unit over its purchase unit.
        if (Options.opts.pdnUseStockUnit)
            return item.unitStock;
        else
            return item.getPurchaseUnit();
    }

    @Override
    protected void addItem(PdnLine line) {
        super.addItem(line);
        // Each list change below writes the draft right after the generic update.
        savePdnDraft();
    }

    @Override
    protected void addItems(Collection<? extends PdnLine> lines) {
        super.addItems(lines);
        savePdnDraft();
    }

    @Override
    protected void removeItem(int i) {
        super.removeItem(i);
        savePdnDraft();
    }

    @Override
    protected void clearItems() {
        super.clearItems();
        savePdnDraft();
    }

    @Override
    protected void onItemClick(int position, View view, int id, PdnLine line) {
        // Only COATING opens the quantity input on tap; all other profiles keep the generic click
        // handling.
        if (Profile.prof != Profile.COATING) {
            super.onItemClick(position, view, id, line);
            return;
        }

        showQuantityInputActivity(id, line);
    }

    @Override
    protected void applyQuantityInputActivityResults(PdnLine l1, PdnLine l2) {
        // The quantity is taken before merging, so the ALFA alert shows only when the line had
        // quantity 0 before.
        double oldQty = l1.getQuantity();

        // For batch-managed coating powder, the line takes the input's warehouse and the generated
        // batches are appended to its existing ones instead of the generic merge.
        if (Profile.prof == Profile.COATING && l2.item.isCoatingPowder && l2.useBatches()) {
            l1.warehouse = l2.warehouse;
            l1.batches.addAll(Coating.generateCoatingBatches(l2));
        } else {
            super.applyQuantityInputActivityResults(l1, l2);
        }

        savePdnDraft();

        if (Profile.prof == Profile.ALFA && l1.item.alfaQCNeeded && oldQty == 0.0)
            displayAlfaQCAlert();
    }

    @Override
    protected void addLineFromQuantityInputActivity(PdnLine line) {
        // A new coating-powder line gets its batches replaced by the generated ones before it is
        // added.
        if (Profile.prof == Profile.COATING && line.item.isCoatingPowder && line.useBatches()) {
            List<Batch> batches = Coating.generateCoatingBatches(line);
            line.batches.clear();
            line.batches.addAll(batches);
            addItem(line);
        } else {
            super.addLineFromQuantityInputActivity(line);
        }

        // Shown after each add of a QC item, in either branch.
        if (Profile.prof == Profile.ALFA && line.item.alfaQCNeeded)
            displayAlfaQCAlert();
    }

    private void displayAlfaQCAlert() {
        Alert.show(this, "Warning: QC needed for item!");
    }

    @Override
    protected void quantityDialogFinished(PdnLine line, double qty, Unit unit) {
        super.quantityDialogFinished(line, qty, unit);
        savePdnDraft();
    }

    private void savePdnDraft() {
        // Snapshots the base document, base lines, partner, lines, text lines and attachments.
        // hasUnsavedData stays true after writing, so leaving still goes through
        // promptDiscardUnsavedData.
        if (!state.draftSavingEnabled)
            return;

        PdnDraft draft = new PdnDraft();
        draft.baseDoc = baseDoc;
        draft.baseLines = baseLines;
        draft.businessPartner = businessPartner;
        draft.lines = getItems();
        draft.textLines = getTextLines();
        draft.attachments = state.attachments;
        ExternalStorage.get().savePdnDraft(draft);

        state.hasUnsavedData = true;
    }

    @Override
    protected void promptDiscardUnsavedData() {
        // Save returns to MainMenuActivity with CLEAR_TOP and leaves the stored draft in place;
        // discard hands over to the generic prompt; cancel does nothing.
        Alert.options(this, R.string.prompt_quit_without_saving)
                .add(R.string.pdn_lines_options_save, () -> {
                    Intent intent = new Intent(this, MainMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                })
                .add(R.string.pdn_lines_options_discard, () -> super.promptDiscardUnsavedData())
                .add(R.string.pdn_lines_options_cancel, () -> {})
                .finish();
    }

    @Override
    protected void discardUnsavedData() {
        // Removes the stored draft, so no draft is left behind for this receipt.
        ExternalStorage.get().deletePdnDraft();
    }

    /**
     * State
     */

    static class State extends AddLinesActivity.State<PdnLine> {
        /**
         * Gate for savePdnDraft, set in afterInitializedLines.
         */
        boolean draftSavingEnabled;

        /**
         * PorLine-based line picked from PdnBaseLinesActivity, waiting for its quantity input;
         * null otherwise.
         */
        PdnLine lineToAdd;
    }

}
