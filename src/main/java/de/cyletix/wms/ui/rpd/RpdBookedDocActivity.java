/*
 * Shows an Rpd document after booking, with texts that label the due date as a return date.
 * Printing runs only when PrintSettings has a nonempty Rpd layout id. When it runs, the print uses
 * only the RpdDoc itself through DocPrinter and ignores the other two arguments. Fetching lines by
 * docId is not supported on this screen.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.rpd.RpdDoc;
import de.cyletix.wms.models.rpd.RpdLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class RpdBookedDocActivity extends BookedDocActivity<RpdDoc, RpdLine> {
    @Override
    protected String getDocNumText(Document document) {
        return getString(R.string.rpd_text_doc_num, document.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document document) {
        // Formats the given document's own docNum with the base-document label; no separate base
        // number field is read.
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
    protected void fetchLines(int docId, ResultHandler<List<RpdLine>> handler, ExceptionHandler errorHandler) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean shouldPrintDoc() {
        // Str.nonempty decides whether printing runs, so if no layout id is set, printDoc is
        // skipped.
        return Str.nonempty(PrintSettings.get().rpdLayoutId);
    }

    @Override
    protected void printDoc(RpdDoc doc, Document printDoc, List<RpdLine> lines)
            throws IOException {
        // The printDoc and lines arguments are not used; only doc reaches the printer.
        DocPrinter.printRpdDoc(doc);
    }
}
