/*
 * Configures the generic booked-document screen for IGE documents. The number label shows the
 * plain document number. The base-document text and line fetching both throw
 * UnsupportedOperationException, so any call to them fails. Printing is enabled only when the
 * print settings hold a non-empty IGE layout id. It then prints the document alone through
 * DocPrinter and ignores the docType and lines arguments.
 */
package de.cyletix.wms.ui.ige;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

/**
 * Activity displayed right after booking a new IGE doc.
 */
public class IgeBookedDocActivity extends BookedDocActivity<IgeDoc, IgeLine> {

    @Override
    protected String getDocNumText(Document doc) {
        return getString(R.string.lines_text_doc_num, doc.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document doc) {
        throw new UnsupportedOperationException("IGE doesn't support base docs.");
    }

    @Override
    protected void fetchLines(int docId, ResultHandler<List<IgeLine>> success, ExceptionHandler exception) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean shouldPrintDoc() {
        return Str.nonempty(PrintSettings.get().igeLayoutId);
    }

    @Override
    protected void printDoc(IgeDoc doc, Document docType, List<IgeLine> lines) throws IOException {
        DocPrinter.printIgeDoc(doc);
    }

}
