/*
 * Builds Prq document lines from an item and a quantity only. Batch, serial and location pickers,
 * the list item editor and every base-document hook throw UnsupportedOperationException, so the
 * base flows that use them must stay unreachable for this type. Quantities are entered in
 * PrqQuantityInputActivity and the header in PrqEditDocActivity.
 */
package de.cyletix.wms.ui.prq;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.prq.PrqDoc;
import de.cyletix.wms.models.prq.PrqLine;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.List;

public class PrqLinesActivity extends AddLinesActivity<AddLinesActivity.State<PrqLine>, PrqDoc, PrqLine, LinesActivity.LineViews> {

	@Override
	protected Class<?> getBatchesActivityClass() {
		// Batches, serials and bins are never assigned to these lines, so each picker lookup
		// throws.
		throw new UnsupportedOperationException("Can't specify batches for purchase request.");
	}

	@Override
	protected Class<?> getSerialsActivityClass() {
		throw new UnsupportedOperationException("Can't specify serials for purchase request.");
	}

	@Override
	protected Class<?> getLocationsActivityClass() {
		throw new UnsupportedOperationException("Can't specify bins for purchase request.");
	}

	@Override
	protected Class<?> getQuantityInputActivityClass() {
		return PrqQuantityInputActivity.class;
	}

	@Override
	protected Class<?> getListItemEditorActivityClass() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Class<?> getDocEditorActivityClass() {
		return PrqEditDocActivity.class;
	}

	@Override
	protected boolean useExistingItems() {
		// Returns false for useExistingItems, matching PrqQuantityInputActivity.
		return false;
	}

	@Override
	protected Unit getDefaultUnit(Item item) {
		// New lines start in the item's purchase unit.
		return item.getPurchaseUnit();
	}

	@Override
	protected void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> resultHandler, ExceptionHandler exceptionHandler) {
		// There is no base document, so copying its lines, text lines or line data throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> resultHandler, ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected PrqLine createLineBasedOnLine(Line<?> baseLine) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected PrqLine createNewListItem() {
		// Each added line starts as a fresh empty PrqLine.
		return new PrqLine();
	}

	@Override
	protected String getDocNumText(Document doc) {
		return getString(R.string.prq_text_doc_num, doc.docNum);
	}

	@Override
	protected String getBaseDocNumText(Document baseDoc) {
		throw new UnsupportedOperationException();
	}
}
