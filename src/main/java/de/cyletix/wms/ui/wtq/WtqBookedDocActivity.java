/*
 * Confirmation screen for a booked transfer request. It prints the document when a
 * transfer-request print layout is configured and formats the document number from a string
 * resource. Fetching lines and formatting a base document number both throw
 * UnsupportedOperationException, so the base screen must not call them for this document type.
 */
package de.cyletix.wms.ui.wtq;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class WtqBookedDocActivity extends BookedDocActivity<WtqDoc, WtqLine> {

    @Override protected void fetchLines(int docId, ResultHandler<List<WtqLine>> linesResultHandler, ExceptionHandler handleException) {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    @Override protected boolean shouldPrintDoc() {
        // Printing is enabled only when the transfer-request layout id is non-empty.
        return Str.nonempty(PrintSettings.get().wtqLayoutId);
    }

    @Override protected void printDoc(WtqDoc doc, Document document, List<WtqLine> wtqLines) throws IOException {
        // Only the transfer request itself goes to the printer; the document and line list
        // arguments are ignored.
        DocPrinter.printWtqDoc(doc);
    }

    @Override protected String getDocNumText(Document document) { return getString(R.string.wtq_text_doc_num, document.docNum); }
    @Override protected String getBaseDocNumText(Document document) { throw new UnsupportedOperationException("Not yet implemented."); }
}
