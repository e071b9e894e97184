/*
 * Shows and edits the lines of one counting document, keeping them in local storage while counting
 * goes on. Lines are loaded from local storage when present. Otherwise they come from the team,
 * individual or plain fetch on B1IO, depending on the document's counters. Quantity dialogs,
 * confirmed zeros and successful editor results all call saveData, which writes a snapshot in the
 * background and cancels any pending write. Committing sends attachments, asks for confirmation,
 * posts the lines by the same three-way split, deletes the local data and reloads the lines from
 * the server. Closed lines are greyed and cannot be opened or deleted.
 */
package de.cyletix.wms.ui.inc;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class IncLinesActivity extends AddLinesActivity<AddLinesActivity.State<IncLine>, IncDoc, IncLine, LinesActivity.LineViews> {

    private ListHeaderViews listHeaderViews;

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        listHeaderViews = new ListHeaderViews().init(views.listHeaderFrame);
        // Toggling the checkbox re-runs the filter, so itemMatchesFilter sees the new checked
        // state at once.
        listHeaderViews.hideCountedCheckBox.setOnCheckedChangeListener((v, b) -> refreshFilter());

        // For multiple-counter documents (type "2" or "ctMultipleCounters") the hide-counted
        // checkbox is not shown.
        if (Objects.equals(document.countType, "2") || Objects.equals(document.countType, "ctMultipleCounters")) {
            listHeaderViews.hideCountedCheckBox.setVisibility(View.GONE);
        }

        views.filterLayout.setVisibility(View.VISIBLE);
        views.bottomButton.setText(R.string.commit);
    }

    @Override
    protected void setupDocumentHeader() {
        super.setupDocumentHeader();

        if (Objects.equals(document.countType, "2") || Objects.equals(document.countType, "ctMultipleCounters")) {
            // The title becomes the document number text followed by " - " and the counter name,
            // matching the entry on the documents list.
            setTitle(getDocNumText(document) + " - " + document.counterName);
        }
    }

    @Override
    protected boolean canDeleteListItem(int index, IncLine line) {
        // Only open lines may be deleted.
        return !line.isClosed;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_inc_lines;
    }

    private static class ListHeaderViews extends ViewsDeclarator {
        CheckBox hideCountedCheckBox;
    }

    @Override
    protected String getDocNumText(Document doc) {
        return getString(R.string.inc_text_doc_num, doc.docNum);
    }

    @Override
    protected boolean itemMatchesFilter(IncLine line, String filterString) {
        var doesMatch = super.itemMatchesFilter(line, filterString);

        if (listHeaderViews.hideCountedCheckBox.isChecked()) {
            // With the box checked, only lines whose counted quantity is exactly 0 remain. A line
            // counted 0.5 is hidden, while a zero confirmed through the option below stays
            // visible.
            return doesMatch && line.getCountedQuantity() == 0;
        }

        return doesMatch;
    }

    @Override
    protected String getBaseDocNumText(Document doc) {
        // Counting documents have no base documents, so this and the other base-document hooks
        // throw instead of returning a value.
        throw new UnsupportedOperationException("INC base documents not supported.");
    }

    @Override
    protected boolean applyNullFilter() {
        return true;
    }

    @Override
    protected void prepareView(ListItemView<LinesActivity.LineViews, IncLine> listItemView) {
        super.prepareView(listItemView);

        var views = listItemView.views;
        var line = listItemView.item;

        // Closed lines are greyed. The transparent branch clears any grey this view showed before.
        if (line.isClosed) {
            listItemView.setBackgroundColor(Color.LTGRAY);
        } else {
            listItemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // The quantity is shown once a line is counted, even when it was confirmed as zero. Lines
        // with no count and nothing entered show no quantity.
        if (line.isCounted || line.getCountedQuantity() > 0) {
            views.quantityTextView.setVisibility(View.VISIBLE);
        } else {
            views.quantityTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getFakeBatchesOptionStringRes() {
        return R.string.inc_lines_option_quantities;
    }

    @Override
    protected void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> handler, ExceptionHandler exceptionHandler) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Unit getDefaultUnit(Item item) {
        // The ICE profile counts in the item's sales unit; every other profile uses the stock
        // unit.
        if (Profile.prof == Profile.ICE) {
            return item.getSalesUnit();
        } else {
            return item.unitStock;
        }
    }

    @Override
    protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> handler, ExceptionHandler exceptionHandler) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected double getLineQuantity(IncLine line) {
        return line.getCountedQuantity();
    }

    @Override
    protected double getBatchQuantity(Batch batch) {
        return batch.getCountedQuantity();
    }

    @Override
    protected Class<?> getDocEditorActivityClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected IncLine createLineBasedOnLine(Line<?> line) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        throw new UnsupportedOperationException();
    }

    /**
     * Handle of the pending local save, or null when none is running. While it is set,
     * isTransactionInProgress reports true.
     */
    private AsyncHandle<Void> saveDataAsyncHandle = null;
    /**
     * Highest line id among the loaded lines; createNewListItem numbers new lines from it.
     */
    private int maxLineId;

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        this.startFetchProgressDisplay();
        // Local data is checked first, so counts saved on this device are reloaded instead of the
        // server's lines. The server fetch is chosen by team count, then individual count, then
        // the plain document fetch.
        if (ExternalStorage.get().hasIncLines(document)) {
            IncDoc doc = (IncDoc) this.document;
            Async.run(() -> ExternalStorage.get().loadIncLines(doc), this::handleIncLines, this::endFetchProgressDisplay);
        } else if (document.teamCount > 0) {
            B1IO.in().getIncLinesTeam(document, this::handleIncLines, this::endFetchProgressDisplay);
        } else if (document.indvCount > 0) {
            B1IO.in().getIncLinesIndv(document, this::handleIncLines, this::endFetchProgressDisplay);
        } else {
            B1IO.in().getIncLines(document.docId, this::handleIncLines, this::endFetchProgressDisplay);
        }
    }

    private void handleIncLines(List<IncLine> lines) {
        // Replaces the whole list rather than appending. The commit path also calls this to reload
        // after posting.
        endFetchProgressDisplay();
        clearItems();
        addItems(lines);

        // Ids 1, 2 and 5 give 5, so the next new line gets 6.
        maxLineId = Fn.max(lines, l -> l.lineId);
    }

    @Override
    public void onItemClick(int position, View view, int index, IncLine line) {
        // Closed lines ignore taps. Open lines go to the serial screen when they use serials, and
        // to the batch screen otherwise.
        if (line.isClosed) {
            return;
        }

        if (line.useSerials()) {
            startSerialsActivity(index, line);
        } else {
            startBatchesActivity(index, line);
        }
    }

    @Override
    protected Alert.Options getItemOptions(int position, View view, int index, IncLine line) {
        Alert.Options options = super.getItemOptions(position, view, index, line);

        // Only lines with no count and nothing entered get this option, placed first. Confirming
        // marks the line counted at zero, saves and redraws.
        if (!line.isCounted && line.getCountedQuantity() == 0) {
            options.add(0, R.string.inc_lines_option_confirm_zero, () -> {
                line.isCounted = true;
                saveData();
                refreshList();
            });
        }

        return options;
    }

    @Override
    protected boolean canSetQuantity(IncLine line) {
        // Fake-batch lines collect their quantities as separate entries on the batch screen, so
        // direct quantity entry is refused for them.
        return super.canSetQuantity(line) && !line.useFakeBatches();
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return IncBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return IncSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return IncQuantityInputActivity.class;
    }

    @Override
    protected void quantityDialogFinished(IncLine line, double quantity, Unit unit) {
        super.quantityDialogFinished(line, quantity, unit);
        // The line is marked counted even at zero and then saved. The unsaved flag stays set
        // until the save completes.
        line.isCounted = true;
        saveData();
        state.hasUnsavedData = true;
    }

    @Override
    protected IncLine createNewListItem() {
        // Pre-increment keeps maxLineId equal to the newest id: with a maximum of 5, the new line
        // gets 6 and maxLineId becomes 6.
        return new IncLine(document, ++maxLineId);
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Editor screens closed without RESULT_OK leave the lines as they are, and nothing is
        // saved.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        saveData();
        refreshList();
    }

    @Override
    protected void startQuantityInputActivity(IncLine line, Item item, Unit unit, double recommendedStockQuantity, Warehouse warehouse, boolean receiverRequired, String receiverId, String tranceable, Date expiry, Date production, String location, boolean locationRequired, String currentRack, String currentShelf, String currentFloor, String extraInfo, String batchNumber, String serials) {
        // When no location is passed, the quantity input is prefilled with the line's own location
        // code.
        if (location == null && line != null && line.location != null) {
            location = line.location.code;
        }

        super.startQuantityInputActivity(line, item, unit, recommendedStockQuantity, warehouse, receiverRequired, receiverId, tranceable, expiry, production, location, locationRequired, currentRack, currentShelf, currentFloor, extraInfo, batchNumber, serials);
    }

    @Override
    protected void quantityInputActivityFinished(IncLine line) {
        super.quantityInputActivityFinished(line);
        saveData();
    }

    @Override
    protected Warehouse getDefaultWarehouse(Item item, boolean useBatches) {
        // Prefers the warehouse of an open line for the same item; otherwise the first line's
        // warehouse is used, and none when the list is empty.
        IncLine refLine = Fn.find(getItems(), l -> l.item.equals(item) && !l.isClosed);
        if (refLine == null) {
            if (getItems().isEmpty()) {
                return null;
            }
            refLine = getItem(0);
        }

        return refLine.warehouse;
    }

    @Override
    protected IncLine getMatchingLine(IncLine newLine) {
        // A new line merges into an open line with the same item, warehouse and location.
        // Locations are compared with Objects.equals, so two null locations count as equal.
        return Fn.find(getItems(), l -> !l.isClosed && l.item.equals(newLine.item) && l.warehouse.equals(newLine.warehouse) && Objects.equals(l.location, newLine.location));
    }

    private void saveData() {
        // The list itself is copied, so adding or removing items during the write does not change
        // what is saved. The line objects inside are shared, not copied.
        ArrayList<IncLine> lines = new ArrayList<>(getItems());

        // Only the latest snapshot matters, so a pending save is asked to cancel before the new
        // one starts.
        if (saveDataAsyncHandle != null) {
            saveDataAsyncHandle.tryCancel();
        }

        IncDoc document = (IncDoc) this.document;
        saveDataAsyncHandle = Async.run(() -> {
            ExternalStorage.get().saveIncLines(document, lines);
        }, () -> {
            // Success clears both the handle and the unsaved flag. Failure clears only the handle,
            // so the data stays marked unsaved and the error is reported.
            saveDataAsyncHandle = null;
            state.hasUnsavedData = false;
        }, err -> {
            saveDataAsyncHandle = null;
            reportException(err);
        });
    }

    @Override
    protected boolean isTransactionInProgress() {
        return saveDataAsyncHandle != null || super.isTransactionInProgress();
    }

    private void sendAttachments() {
        // With no attachments there is no upload and no progress display.
        if (state.attachments.isEmpty()) {
            return;
        }

        startBottomButtonProgressDisplay();
        B1IO.out().addAttachments(document, state.attachments, this::endBottomButtonProgressDisplay, (err) -> {
            // On an upload error the user can retry, which calls this method again, or decline,
            // which ends the progress display.
            reportException(err, () -> {
                Alert.promptYesNo(this, R.string.edit_doc_dialog_retry_attachments,
                        this::sendAttachments,
                        this::endBottomButtonProgressDisplay);
            });
        });
    }

    @Override
    protected void finishWithItems(List<IncLine> items) {
        // Attachments are sent before the commit prompt, whatever the answer to it.
        sendAttachments();

        Alert.prompt(this, R.string.inc_lines_prompt_commit, () -> {

            // Team and individual documents first fetch all lines across counters and post them
            // together with the local items. Plain documents post the items directly.
            if (document.teamCount > 0) {
                this.startBottomButtonProgressDisplay();
                B1IO.in().getIncLinesTeamAll(document, line -> {
                    B1IO.out().updateIncDocWithTeams(this.document, items, line, () -> {
                        endBottomButtonProgressDisplay();
                        Alert.show(this,R.string.alert_transfer_done);

                        // After a successful post the local copy is deleted and the lines are
                        // reloaded from the server. A failed fetch or post only ends the progress
                        // display, so the local data is kept for another attempt.
                        ExternalStorage.get().deleteIncLines(document);

                        this.startFetchProgressDisplay();
                        B1IO.in().getIncLinesTeam(this.document, this::handleIncLines, this::endFetchProgressDisplay);

                    }, this::endBottomButtonProgressDisplay);
                }, this::endBottomButtonProgressDisplay);

            } else if (document.indvCount > 0) {
                this.startBottomButtonProgressDisplay();
                B1IO.in().getIncLinesIndvAll(document, line -> {
                    B1IO.out().updateIncDocWithTeams(this.document, items, line, () -> {
                        endBottomButtonProgressDisplay();
                        Alert.show(this, R.string.alert_transfer_done);

                        ExternalStorage.get().deleteIncLines(document);

                        this.startFetchProgressDisplay();
                        B1IO.in().getIncLinesIndv(this.document, this::handleIncLines, this::endFetchProgressDisplay);

                    }, this::endBottomButtonProgressDisplay);
                }, this::endBottomButtonProgressDisplay);

            } else {
                this.startBottomButtonProgressDisplay();

                B1IO.out().updateIncDoc(document, items, () -> {
                    endBottomButtonProgressDisplay();
                    Alert.show(this, R.string.alert_transfer_done);

                    ExternalStorage.get().deleteIncLines(document);

                    this.startFetchProgressDisplay();
                    B1IO.in().getIncLines(document.docId, this::handleIncLines, this::endFetchProgressDisplay);
                }, this::endBottomButtonProgressDisplay);
            }
        });
    }

}
