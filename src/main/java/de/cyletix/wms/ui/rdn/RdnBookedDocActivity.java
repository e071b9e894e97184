/*
 * Shows a booked Rdn document using the generic BookedDocActivity. It labels the document and its
 * lines with the return-date string and prints the document only when a layout is configured.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.rdn.RdnDoc;
import de.cyletix.wms.models.rdn.RdnLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class RdnBookedDocActivity extends BookedDocActivity<RdnDoc, RdnLine> {
    @Override
    protected String getDocNumText(Document doc) { return getString(R.string.rdn_text_doc_num, doc.docNum); }

    /**
     * Puts the docNum of the document it is given under the base-document label.
     */
    @Override
    protected String getBaseDocNumText(Document doc) { return getString(R.string.rdn_text_base_doc_num, doc.docNum); }

    /**
     * Both overloads use the return-date label, so the document header and each line read the
     * same.
     */
    @Override protected int getDueDateStringRef(Document doc) { return R.string.lines_text_return_date; }
    @Override protected int getDueDateStringRef(Line<?> line) { return R.string.lines_text_return_date; }

    @Override
    protected void fetchLines(int docId, ResultHandler<List<RdnLine>> onResult, ExceptionHandler onError) {
        // Fails on every call, so lines for a booked Rdn document are never fetched here.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean shouldPrintDoc() { return Str.nonempty(PrintSettings.get().rdnLayoutId); }

    @Override
    protected void printDoc(RdnDoc doc, Document baseDoc, List<RdnLine> lines) throws IOException {
        // Prints from the RdnDoc alone; baseDoc and lines are not passed on.
        DocPrinter.printRdnDoc(doc);
    }
}
