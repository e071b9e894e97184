/*
 * Holds the list of lines of an IGE being built and routes each line to the IGE screens for
 * quantity, batches, serials, locations and the document header. IGE has no base documents, so
 * every base-document hook throws UnsupportedOperationException. Profiles change behaviour: CHEESE
 * uses quick line creation and one batch per line, and ICE defaults new lines to the item's sales
 * unit. BIOLAB replaces normal scanning with a two-step flow. A warehouse code is scanned first
 * into state.scannedWarehouse, and each later scan is treated as a batch number that either raises
 * an existing batch by one or is looked up and added. For BIOLAB the bottom button books the lines
 * directly and empties the list once the booked-document screen returns.
 */
package de.cyletix.wms.ui.ige;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.generic.UiUtil;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.ActivityCaller;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Date;
import java.util.List;

/**
 * Shows the list of barcode-added items in an IGE.
 *
 * In addition, allows to add more items to that list through a dialog; that list can be edited or deleted for each line.
 * When the user has finished his IGE, they can proceed ("Transfer" button -> {@link LinesActivity#onClickBottomButton(View)})
 * to choose some fields belonging to the whole IGE (see {@link EditDocActivity}).
 *
 */
public class IgeLinesActivity
        extends AddLinesActivity<AddLinesActivity.State<IgeLine>, IgeDoc, IgeLine, LinesActivity.LineViews> {

    /**
     * Registered in the constructor and used only by the BIOLAB booking path; its result callback,
     * bookedDocActivityFinished, clears the list.
     */
    private final ActivityCaller bookedDocCaller;

    public IgeLinesActivity() {
        super();
        bookedDocCaller = registerActivityCaller(IgeBookedDocActivity.class, this::bookedDocActivityFinished);
    }

    @Override
    protected void onCreate(IntentDecoder id) {
        super.onCreate(id);
        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.ige_title_cheese);
        }
    }

    @Override
    protected String getDocNumText(Document doc) {
        return getString(R.string.lines_text_doc_num, doc.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document doc) {
        throw new UnsupportedOperationException("IGE doesn't support base docs.");
    }

    @Override
    protected void getBaseDocLines(Document doc, ResultHandler<List<? extends Line<?>>> success, ExceptionHandler exception) {
        throw new UnsupportedOperationException("IGE doesn't support base docs.");
    }

    @Override
    protected IgeLine createLineBasedOnLine(Line<?> line) {
        throw new UnsupportedOperationException("IGE doesn't support base lines.");
    }

    @Override
    protected void getBaseDocTextLines(Document doc, ResultHandler<List<TextLine>> success, ExceptionHandler exception) {
        throw new UnsupportedOperationException("IGE doesn't support base lines.");
    }

    @Override
    protected IgeLine createNewListItem() {
        return new IgeLine();
    }

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return IgeQuantityInputActivity.class;
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return IgeEditLineActivity.class;
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return IgeBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return IgeSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return IgeLocationsActivity.class;
    }

    @Override
    protected Class<?> getDocEditorActivityClass() {
        return IgeEditDocActivity.class;
    }

    @Override
    protected boolean useQuickLineCreation() {
        return Profile.prof == Profile.CHEESE;
    }

    @Override
    protected Unit getDefaultUnit(Item item) {
        // ICE takes the item's sales unit as the default for new lines; every other profile takes
        // the stock unit.
        if (Profile.prof == Profile.ICE) {
            return item.getSalesUnit();
        }
        return item.unitStock;
    }

    @Override
    protected boolean useSingleBatchPerLine() {
        return Profile.prof == Profile.CHEESE;
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // Under BIOLAB a GS1 code only contributes its batch number. Without a scanned warehouse
        // the scan is refused with an alert. The base GS1 handling is skipped in both cases.
        if (Profile.prof == Profile.BIOLAB) {
            if (state.scannedWarehouse == null) {
                Alert.show(this, "Bitte zuerst Lager scannen.");
            }
            else {
                bioLabBatchScan(gs1.getBatchNumber());
            }
            return;
        }
        super.handleGS1(gs1);
    }

    @Override
    public void handleRawTextBarcode(String text) {
        // Under BIOLAB the first raw scan must be a warehouse code, resolved through B1IO. An
        // unknown code shows an alert and leaves scannedWarehouse null, so the next scan is again
        // read as a warehouse code. Once a warehouse is set, every later raw text is taken as a
        // batch number.
        if (Profile.prof == Profile.BIOLAB) {
            if (state.scannedWarehouse == null) {
                Warehouse warehouse = B1IO.in().getWarehouse(text);
                if (warehouse == null) {
                    Alert.show(this, "Ungültiger Lagercode.");
                }
                else {
                    state.scannedWarehouse = warehouse;
                    Toast.showLong(this, "Lager: " + warehouse.name);
                }
            }
            else {
                bioLabBatchScan(text);
            }
            return;
        }
        super.handleRawTextBarcode(text);
    }

    /**
     * First searches the lines whose warehouse equals the scanned one for a batch with this
     * number, and adds one to the first match found. For example, a batch at 3 becomes 4 and the
     * list refreshes with no server call. Only when no such batch exists is the batch fetched for
     * the scanned warehouse, checked by UiUtil.checkBatch for a quantity of 1, and handed to
     * handleBioLabBatch.
     */
    private void bioLabBatchScan(String batchNumber) {
        for (IgeLine line: getItems()) {
            if (line.warehouse.equals(state.scannedWarehouse)) {
                for (Batch batch: line.batches) {
                    if (batch.batchNumber.equals(batchNumber)) {
                        batch.setAssignedQuantity(batch.getAssignedQuantity() + 1);
                        refreshList();
                        return;
                    }
                }
            }
        }

        // The progress dialog is dismissed on every exit path: a null lookup result, the
        // checked-batch callback, and both error callbacks.
        showProgressDialog();
        B1IO
                .in()
                .getBioLabBatch(
                        state.scannedWarehouse,
                        batchNumber,
                        batchStock -> {
                            if (batchStock == null) {
                                dismissProgressDialog();
                                Alert.show(this, "Charge nicht gefunden.");
                            }
                            else {
                                // The check uses the item and warehouse of the batch returned by
                                // the server rather than state.scannedWarehouse directly.
                                Batch batch = batchStock.batch;
                                UiUtil.checkBatch(
                                        this,
                                        batch.item,
                                        batch.warehouse,
                                        batchNumber,
                                        1,
                                        checkedBatch -> {
                                            dismissProgressDialog();
                                            handleBioLabBatch(checkedBatch);
                                        },
                                        this::dismissProgressDialog
                                );
                            }
                        },
                        this::dismissProgressDialog
                );
    }

    /**
     * Builds a fresh batch entry instead of reusing the checked one, with an assigned quantity of
     * 1 in the item's stock unit. The entry is appended to a line with the same item found by
     * Fn.find, whatever that line's warehouse is. Only when no line has the item is a new line
     * created in the scanned warehouse.
     */
    private void handleBioLabBatch(Batch batch) {
        Batch newBatch = new Batch();
        newBatch.batchNumber = batch.batchNumber;
        newBatch.item = batch.item;
        newBatch.unit = batch.item.unitStock;
        newBatch.warehouse = batch.warehouse;
        newBatch.setAssignedQuantity(1);

        IgeLine existingLine = Fn.find(getItems(), l -> l.item.equals(batch.item));
        if (existingLine != null) {
            existingLine.batches.add(newBatch);
            // The existing line is changed in place, so only a list refresh is needed; a new line
            // goes through addItem instead.
            refreshList();
        }
        else {
            IgeLine newLine = createNewListItem();
            newLine.item = batch.item;
            newLine.setUnit(batch.item.unitStock);
            newLine.warehouse = state.scannedWarehouse;
            newLine.batches.add(newBatch);
            addItem(newLine);
        }
    }

    @Override
    public void onClickBottomButton(View button) {
        // The exact-class check keeps subclasses on the base bottom-button flow. The new document
        // carries only the current date. The same lines list is passed to createDocument and, on
        // success, to the booked-document screen together with the document.
        if (Profile.prof == Profile.BIOLAB && getClass() == IgeLinesActivity.class) {
            IgeDoc doc = new IgeDoc();
            doc.date = new Date();
            List<IgeLine> lines = getItems();
            startBottomButtonProgressDisplay();
            B1IO
                    .out()
                    .createDocument(
                            doc,
                            lines,
                            () -> {
                                endBottomButtonProgressDisplay();
                                bookedDocCaller
                                        .put("document", doc)
                                        .put("lines", lines)
                                        .call();
                            },
                            this::endBottomButtonProgressDisplay
                    );
            return;
        }
        super.onClickBottomButton(button);
    }

    /**
     * Runs when the booked-document screen returns and empties the list, so the next BIOLAB IGE
     * starts with no lines.
     */
    private void bookedDocActivityFinished(IntentDecoder id) {
        clearItems();
    }

}
