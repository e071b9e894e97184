/*
 * Builds the line list of a new Rdn document, based on the generic AddLinesActivity. Lines can be
 * entered through RdnQuantityInputActivity, or copied from the chosen RrrDoc base document using
 * the lines and text lines fetched for its docId through B1IO.in(). Each line is edited in
 * RdnEditLineActivity, the header in RdnEditDocActivity, and batches, serials and locations in the
 * Rdn screens named below.
 */
package de.cyletix.wms.ui.rdn;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.rdn.RdnDoc;
import de.cyletix.wms.models.rdn.RdnLine;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class RdnLinesActivity extends AddLinesActivity<AddLinesActivity.State<RdnLine>, RdnDoc, RdnLine, LinesActivity.LineViews> {
    @Override
    protected void onCreate(IntentDecoder decoder) {
        // Only delegates; no Rdn-specific setup happens here.
        super.onCreate(decoder);
    }

    /**
     * Documents and lines both use the return-date label, the same as in RdnBookedDocActivity.
     */
    @Override protected int getDueDateStringRef(Document doc) { return R.string.lines_text_return_date; }
    @Override protected int getDueDateStringRef(Line<?> line) { return R.string.lines_text_return_date; }

    @Override
    public void onClickTopButton(View v) {
        // Only delegates to the base button handler.
        super.onClickTopButton(v);
    }

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return RdnQuantityInputActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() { return RdnEditLineActivity.class; }

    @Override
    protected Class<?> getBatchesActivityClass() { return RdnBatchesActivity.class; }
    @Override
    protected Class<?> getSerialsActivityClass() { return RdnSerialsActivity.class; }
    @Override
    protected Class<?> getLocationsActivityClass() { return RdnLocationsActivity.class; }

    @Override
    protected Class<?> getDocEditorActivityClass() { return RdnEditDocActivity.class; }

    @Override
    protected RdnLine createNewListItem() { return new RdnLine(); }

    /**
     * This screen has useExistingItems on, while RdnEditLineActivity and RdnQuantityInputActivity
     * turn it off.
     */
    @Override
    protected boolean useExistingItems() { return true; }

    /**
     * A newly picked item starts in its sales unit.
     */
    @Override
    protected Unit getDefaultUnit(Item item) { return item.getSalesUnit(); }

    /**
     * The doc and base-doc labels both read doc.docNum from the document they are given.
     */
    @Override
    protected String getDocNumText(Document doc) { return getString(R.string.rdn_text_doc_num, doc.docNum); }

    @Override
    protected String getBaseDocNumText(Document doc) { return getString(R.string.rdn_text_base_doc_num, doc.docNum); }

    @Override
    protected void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> onResult, ExceptionHandler onError) {
        // Fetches the lines of one base document by its docId; the method reference onResult::run
        // adapts onResult to the handler type that getRrrLines takes.
        B1IO.in().getRrrLines(baseDoc.docId, onResult::run, onError);
    }

    /**
     * Each base line becomes a new RdnLine built from it through the RdnLine(Line) constructor.
     */
    @Override
    protected RdnLine createLineBasedOnLine(Line<?> line) { return new RdnLine(line); }

    @Override
    protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
        // Fetches the base document's text lines separately from its item lines, using the same
        // docId.
        B1IO.in().getRrrTextLines(baseDoc.docId, onResult, onError);
    }
}
