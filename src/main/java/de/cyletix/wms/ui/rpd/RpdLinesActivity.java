/*
 * Adds and edits RpdLines on an Rpd document and can take over lines from a Prr base document. It
 * names the Rpd screens for quantity input, line editing, batches, serials, locations and the
 * document header. Base lines and text lines are fetched asynchronously from B1IO by the base
 * docId. Each base line is turned into a new RpdLine through the copying constructor. Texts label
 * the due date as a return date, and new lines default to the item's sales unit.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.rpd.RpdDoc;
import de.cyletix.wms.models.rpd.RpdLine;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.List;

public class RpdLinesActivity extends AddLinesActivity<AddLinesActivity.State<RpdLine>, RpdDoc, RpdLine, LinesActivity.LineViews> {

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return RpdQuantityInputActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return RpdEditLineActivity.class;
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return RpdBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return RpdSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return RpdLocationsActivity.class;
    }

    @Override
    protected Class<?> getDocEditorActivityClass() {
        return RpdEditDocActivity.class;
    }

    @Override
    protected RpdLine createNewListItem() {
        // New lines start empty; lines taken from a base document go through createLineBasedOnLine
        // instead.
        return new RpdLine();
    }

    @Override
    protected Unit getDefaultUnit(Item item) {
        // The sales unit is the default, not the purchase unit, even though items are filtered by
        // PURCHASE in the line editor.
        return item.getSalesUnit();
    }

    @Override
    protected String getDocNumText(Document document) {
        return getString(R.string.rpd_text_doc_num, document.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document document) {
        // Uses the passed document's docNum with the base-document label, the same field used by
        // getDocNumText.
        return getString(R.string.rpd_text_base_doc_num, document.docNum);
    }

    @Override
    protected int getDueDateStringRef(Document document) {
        return R.string.lines_text_return_date;
    }

    @Override
    protected int getDueDateStringRef(Line<?> line) {
        return R.string.lines_text_return_date;
    }

    @Override
    protected void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> handler,
                                   ExceptionHandler errorHandler) {
        // handler::run forwards the fetched lines to handler; the method reference lets the
        // wildcard-typed handler serve as the callback that getPrrLines takes.
        B1IO.in().getPrrLines(baseDoc.docId, handler::run, errorHandler);
    }

    @Override
    protected RpdLine createLineBasedOnLine(Line<?> line) {
        // Builds the RpdLine through the constructor that takes a Line, so each field that
        // constructor copies comes from the base line.
        return new RpdLine(line);
    }

    @Override
    protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> handler,
                                       ExceptionHandler errorHandler) {
        // Text lines come from the same base docId as the item lines but through a separate
        // request.
        B1IO.in().getPrrTextLines(baseDoc.docId, handler, errorHandler);
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }
}
