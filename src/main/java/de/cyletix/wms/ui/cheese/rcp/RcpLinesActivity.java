/*
 * Screen where the user collects the lines of an RCP document based on an IttDoc. Base lines come
 * from B1IO, either from an existing RcpDoc or from the IttDoc's lines wrapped as RcpLines. The
 * user then fills in batch numbers by scanning GS1 barcodes, enters quantities in a dialog or in
 * RcpQuantityInputActivity, or deletes lines. Edits made here call saveDraft, which writes the
 * base document and the lines to external storage so RcpMenuActivity can reopen this screen;
 * navigating back deletes that draft. finishWithItems refuses to continue while a line that uses
 * batches still lacks a batch number.
 */
package de.cyletix.wms.ui.cheese.rcp;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.cheese.rcp.RcpDraft;
import de.cyletix.wms.models.cheese.rcp.RcpLine;
import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RcpLinesActivity extends AddLinesActivity<AddLinesActivity.State<RcpLine>, RcpDoc, RcpLine, RcpLinesActivity.LineViews> {

	@Override
	protected void onCreate(IntentDecoder intent) {
		super.onCreate(intent);
		views.topButton.setVisibility(View.GONE);

		// The IttDoc's name serves as the title, and the header's date fields and bpNameTextView
		// are hidden.
		setTitle(((IttDoc) baseDoc).name);
		header.dateTextView.setVisibility(View.GONE);
		header.date2TextView.setVisibility(View.GONE);
		header.bpNameTextView.setVisibility(View.GONE);
	}

	@Override
	protected String getDocNumText(Document doc) {
		return getString(R.string.rcp_text_doc_num, doc.docNum);
	}

	@Override
	protected String getBaseDocNumText(Document doc) {
		return getString(R.string.rcp_text_base_doc_num, ((IttDoc) doc).name);
	}

	@Override
	protected void getBaseDocLines(Document doc, ResultHandler<List<? extends Line<?>>> resultHandler,
			ExceptionHandler errorHandler) {
		// An RcpDoc means the lines of an existing RCP document are loaded by docId. Any other
		// document must be an IttDoc; its lines are loaded instead and later converted by
		// createLineBasedOnLine.
		if (doc instanceof RcpDoc) {
			RcpDoc rcpDoc = (RcpDoc) doc;
			B1IO.in().getRcpLines(rcpDoc.docId, //
					(List<RcpLine> lines) -> resultHandler.run(new ArrayList<>(lines)), //
					errorHandler);
		} else {
			B1IO.in().getRcpIttLines((IttDoc) doc, //
					(List<IttLine> lines) -> resultHandler.run(new ArrayList<>(lines)), //
					errorHandler);
		}
	}

	@Override
	protected RcpLine createLineBasedOnLine(Line<?> line) {
		// RcpLines are used as they are; any other line must be an IttLine and is wrapped in a new
		// RcpLine.
		if (line instanceof RcpLine)
			return (RcpLine) line;
		return new RcpLine((IttLine) line);
	}

	@Override
	protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> resultHandler,
			ExceptionHandler errorHandler) {
		// there are no text lines in RCP
		Async.runOnMainLoop(() -> resultHandler.run(Collections.emptyList()));
	}

	@Override
	protected Class<?> getListItemEditorActivityClass() {
		return null;
	}

	@Override
	protected Class<?> getLocationsActivityClass() {
		return null;
	}

	@Override
	protected Class<?> getBatchesActivityClass() {
		return null;
	}

	@Override
	protected Class<?> getSerialsActivityClass() {
		return null;
	}

	@Override
	protected int listHeaderLayout() {
		return R.layout.frame_generic_empty;
	}

	@Override
	protected int listItemLayout() {
		return R.layout.list_item_rcp_line;
	}

	@Override
	protected LineViews makeListItemViews() {
		return new LineViews();
	}

	@Override
	protected void prepareView(ListItemView<LineViews, RcpLine> liw) {
		LineViews v = liw.views;
		RcpLine l = liw.item;

		// item
		v.itemTextView.setText(l.itemDisplayName());

		// batch number
		if (l.useBatches()) {
			v.batchNumberTextView.setVisibility(View.VISIBLE);
			SpannableStringBuilder batchString = new SpannableStringBuilder(
					getString(R.string.rcp_lines_text_title_batch));
			batchString.append(' ');
			// A missing batch number is replaced by a red prompt after the title, marking the same
			// lines that finishWithItems will reject.
			if (Str.empty(l.getBatch().batchNumber)) {
				batchString.append(getString(R.string.rcp_lines_text_insert_batch), new ForegroundColorSpan(Color.RED),
						0);
			} else {
				batchString.append(l.getBatch().getBatchNumber());
			}
			v.batchNumberTextView.setText(batchString);
		} else {
			v.batchNumberTextView.setVisibility(View.GONE);
		}

		// quantity + unit
		String text = NF.format(l.getQuantity());
		String unit = l.getUnitName();
		if (unit != null)
			text += " " + unit;
		v.quantityTextView.setText(getString(R.string.rcp_lines_text_quantity, text));
	}

	@Override
	protected void onItemClick(int position, View view, int index, RcpLine line) {
		// needsUniquifiedBatchNumber is checked before useBatches, so such items never reach
		// either quantity screen, even when they use batches; they only get a toast.
		if (line.item.needsUniquifiedBatchNumber()) {
			// do not let user add batches - needs batch number from scanning
			// some barcode
			Toast.showShort(this, R.string.rcp_lines_alert_please_scan);
		} else if (line.useBatches()) {
			showQuantityInputActivity(index, line);
		} else {
			showQuantityDialog(line);
		}
	}

	@Override
	protected void showQuantityInputActivity(int lineIndex, RcpLine line) {
		// The index is kept in state so quantityInputActivityFinished can replace that same line
		// when the REQUEST_INPUT result comes back.
		state.selectedLineIndex = lineIndex;
		startActivityForResult(new IntentEncoder(this, RcpQuantityInputActivity.class) //
				.put("line", line) //
				.finish(), REQUEST_INPUT);
	}

	@Override
	protected void quantityDialogFinished(RcpLine dialogLine, double newQuantity, Unit newUnit) {
		super.quantityDialogFinished(dialogLine, newQuantity, newUnit);
		// The draft is saved after super so that it holds the values super applied.
		saveDraft();
	}

	@Override
	protected void onItemLongClick(int position, View view, int index, RcpLine line) {
		// Long press follows the same split as onItemClick: lines that need a scanned batch number
		// and lines without batches can only be deleted, while batch lines also get an option to
		// enter a batch.
		if (line.item.needsUniquifiedBatchNumber()) {
			// do not add batches - needs batch number from scanning some
			// barcode
			deleteListItemPrompt(index);
		} else if (line.useBatches()) {
			Alert.options(this, R.string.rcp_lines_options_title) //
					.add(R.string.rcp_lines_options_add_batch, () -> showQuantityInputActivity(index, line)) //
					.add(R.string.rcp_lines_options_delete, () -> deleteListItemPrompt(index)).finish();
		} else {
			deleteListItemPrompt(index);
		}
	}

	@Override
	protected void removeItem(int position) {
		super.removeItem(position);
		saveDraft();
	}

	@Override
	protected Class<?> getQuantityInputActivityClass() {
		return RcpQuantityInputActivity.class;
	}

	@Override
	protected void quantityInputActivityFinished(RcpLine resultLine) {
		// The returned line replaces the line at the stored index; it is not added as a new line.
		replaceItem(state.selectedLineIndex, resultLine);
		saveDraft();
	}

	@Override
	protected Class<?> getDocEditorActivityClass() {
		return RcpEditDocActivity.class;
	}

	@Override
	protected Unit getDefaultUnit(Item item) {
		// Lines default to the item's stock unit, the same unit that handleQuarkBarcode converts
		// scanned quantities into.
		return item.unitStock;
	}

	@Override
	protected boolean useExistingItems() {
		return false;
	}

	@Override
	protected void fillDocEditorIntent(IntentEncoder intent) {
		intent.put(RcpEditDocActivity.ITT_DOC, baseDoc);
	}

	@Override
	public void finishWithItems(List<RcpLine> items) {
		// The first line that uses batches but has an empty batch number stops the finish and
		// names its item in the alert; super is not called.
		for (RcpLine l : items) {
			if (l.useBatches() && Str.empty(l.getBatch().batchNumber)) {
				Alert.show(this, R.string.rcp_lines_alert_missing_batch, l.itemDisplayName());
				return;
			}
		}
		super.finishWithItems(items);
	}

	@Override
	public void handleGS1(GS1 data) {

		String itemBarcode = data.getItemBarcode();
		if (Str.empty(itemBarcode)) {
			Toast.showShort(this, R.string.error_input_item_code);
			return;
		}

		// Only the first matching barcode is used, and its item decides which of the two handlers
		// runs.
		B1IO.in().getBarcodes(itemBarcode, (List<Barcode> barcodes) -> {
			if (barcodes.isEmpty()) {
				Toast.showShort(this, R.string.error_not_found_barcode);
			} else {
				final Barcode barcode = barcodes.get(0);
				if (barcode.item.needsUniquifiedBatchNumber()) {
					handleQuarkBarcode(data, barcode);
				} else {
					handleNonQuarkBarcode(data, barcode);
				}
			}
		}, this::reportException);
	}

	private void handleQuarkBarcode(GS1 data, final Barcode barcode) {
		final Item item = barcode.item;
		// One scan counts as 1.0 in the barcode's unit, which Unit.convert turns into the item's
		// stock unit.
		final double quantity = Unit.convert(1.0, barcode.unit, item.unitStock);

		final String batchNumber = data.getBatchNumber();
		final Date productionDate = data.getProductionDate();
		// A line of the same item that still lacks a batch number is filled first, so scans
		// complete existing lines before adding new ones. Otherwise a new line is inserted at the
		// top of the list.
		RcpLine line = findLineWithMissingBatch(item);
		if (line != null) {
			line.getBatch().setAssignedQuantity(quantity);
			line.getBatch().batchNumber = batchNumber;
			line.getBatch().productionDate = productionDate;
			line.getBatch().supplierCode = barcode.name;
			refreshList();
		} else {
			line = new RcpLine(item, quantity, item.defaultWarehouse, batchNumber, null);
			line.getBatch().productionDate = productionDate;
			line.getBatch().supplierCode = barcode.name;
			addItem(0, line);
		}
		saveDraft();
	}

	/**
	 * For items without the needsUniquifiedBatchNumber flag, a scan only sets the batch number of
	 * a matching line that still lacks one. When no such line exists, nothing changes and no draft
	 * is saved.
	 */
	private void handleNonQuarkBarcode(GS1 data, final Barcode barcode) {
		final Item item = barcode.item;
		final String batchNumber = data.getBatchNumber();
		RcpLine line = findLineWithMissingBatch(item);
		if (line != null) {
			line.getBatch().batchNumber = batchNumber;
			saveDraft();
			refreshList();
		}
	}

	/**
	 * Returns the first line of the item whose batch is null or has a null or empty number, so
	 * repeated scans fill such lines from the top of the list downward.
	 */
	private RcpLine findLineWithMissingBatch(Item item) {
		for (RcpLine l : getItems()) {
			if (!l.item.equals(item)) {
				continue;
			}
			Batch batch = l.getBatch();
			if (batch != null && batch.batchNumber != null && !batch.batchNumber.isEmpty()) {
				continue;
			}
			return l;
		}
		return null;
	}

	private void saveDraft() {
		// Each call marks unsaved data and replaces the stored draft with the base document and
		// the whole current list.
		state.hasUnsavedData = true;
		RcpDraft draft = new RcpDraft();
		draft.baseDoc = (IttDoc) baseDoc;
		draft.lines = getItems();
		ExternalStorage.get().saveRcpDraft(draft);
	}

	@Override
	protected void navigateBack() {
		// Leaving through back drops the draft, so RcpMenuActivity will not reopen this screen.
		ExternalStorage.get().deleteRcpDraft();
		super.navigateBack();
	}

	@Override
	public void handleRawTextBarcode(String barcode) {
		// nothing to do here
	}

	@Override
	protected RcpLine createNewListItem() {
		return null;
	}

	static class LineViews extends ViewsDeclarator {
		TextView itemTextView;
		TextView batchNumberTextView;
		TextView quantityTextView;
	}

}
