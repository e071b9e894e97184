/*
 * Confirmation screen for a booked stock transfer. It formats the document and base document
 * numbers from string resources and prints the transfer when a stock-transfer print layout is
 * configured. fetchLines throws UnsupportedOperationException, so the base screen must not request
 * lines by document id here.
 */
package de.cyletix.wms.ui.wtr;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class WtrBookedDocActivity extends BookedDocActivity<WtrDoc, WtrLine> {

    @Override protected String getDocNumText(Document document) { return getString(R.string.wtr_text_doc_num, document.docNum); }

    @Override protected String getBaseDocNumText(Document document) { return getString(R.string.wtr_text_base_doc_num, document.docNum); }

    @Override protected void fetchLines(int docId, ResultHandler<List<WtrLine>> linesResultHandler, ExceptionHandler handleException) {
        throw new UnsupportedOperationException();
    }

    @Override protected boolean shouldPrintDoc() {
        // Printing is enabled only when the stock-transfer layout id is non-empty.
        return Str.nonempty(PrintSettings.get().wtrLayoutId);
    }

    @Override protected void printDoc(WtrDoc doc, Document document, List<WtrLine> wtrLines) throws IOException {
        // Only the transfer document goes to the printer; the separate document and line list
        // arguments are ignored.
        DocPrinter.printWtrDoc(doc);
    }
}
