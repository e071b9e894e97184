/*
 * Line list for entering a transfer request from scratch. Quantities are entered in
 * WtqQuantityInputActivity, and the document is finished in WtqEditDocActivity. A transfer request
 * has no base document, and this screen offers no batch, serial, location or per-line editor.
 * Every hook for those throws UnsupportedOperationException, so the base class must avoid calling
 * them here.
 */
package de.cyletix.wms.ui.wtq;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.List;

public class WtqLinesActivity
    extends AddLinesActivity<AddLinesActivity.State<WtqLine>, WtqDoc, WtqLine, LinesActivity.LineViews> {

    /**
     * Batches, serials and locations are not captured on transfer request lines, so all three
     * activity lookups throw.
     */
    @Override protected  Class<?> getBatchesActivityClass() { throw new UnsupportedOperationException("Cannot specify batches for transfer request."); }

    @Override protected  Class<?> getSerialsActivityClass() { throw new UnsupportedOperationException("Cannot specify serials for transfer request."); }

    @Override protected Class<?> getLocationsActivityClass() { throw new UnsupportedOperationException("Cannot specify locations for transfer request."); }

    @Override
    protected WtqLine createNewListItem() { return new WtqLine(); }

    /**
     * Each base-document hook throws, because lines are never copied from another document here.
     */
    @Override
    protected void getBaseDocLines(Document document, ResultHandler<List<? extends Line<?>>> resultHandler, ExceptionHandler exceptionHandler) {
        throw new UnsupportedOperationException("Transfer request has no base document.");
    }

    @Override
    protected WtqLine createLineBasedOnLine(Line<?> line) { throw new UnsupportedOperationException("Transfer request has no base document."); }

    @Override
    protected void getBaseDocTextLines(Document document, ResultHandler<List<TextLine>> resultHandler, ExceptionHandler exceptionHandler) {
        throw new UnsupportedOperationException("Transfer request has no base document.");
    }

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return WtqQuantityInputActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() { throw new UnsupportedOperationException("Not implemented for transfer request."); }

    @Override
    protected Class<?> getDocEditorActivityClass() {
        return WtqEditDocActivity.class;
    }

    @Override
    protected Unit getDefaultUnit(Item item) {
        // Under the ICE profile, new lines default to the item's sales unit; every other profile
        // uses the stock unit.
        if (Profile.prof == Profile.ICE) return item.getSalesUnit();
        else return item.unitStock;
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

    /**
     * Uses the same transfer-request string resource for the document number as the
     * booked-document screen.
     */
    @Override protected String getDocNumText(Document document) { return getString(R.string.wtq_text_doc_num, document.docNum); }

    @Override protected String getBaseDocNumText(Document document) { throw new UnsupportedOperationException("Transfer request has no base document."); }
}
