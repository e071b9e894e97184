/*
 * Shows an IGN document after booking, using the generic booked-document screen. Only the document
 * number is rendered, while the base-document text and line-fetch hooks throw
 * UnsupportedOperationException. Printing goes through DocPrinter and depends only on whether an
 * IGN print layout id is configured.
 */
package de.cyletix.wms.ui.ign;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class IgnBookedDocActivity extends BookedDocActivity<IgnDoc, IgnLine> {
    @Override
    protected String getDocNumText(Document result) {
        return getString(R.string.lines_text_doc_num, result.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document doc) {
        throw new UnsupportedOperationException("IGN doesn't support base docs.");
    }

    @Override
    protected void fetchLines(int docEntry,
                              ResultHandler<List<IgnLine>> resultHandlerList,
                              ExceptionHandler exceptionHandler
    ) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean shouldPrintDoc() {
        // The layout id alone decides printing, so a layout id that Str.nonempty rejects means no
        // printer call is made.
        return Str.nonempty(PrintSettings.get().ignLayoutId);
    }

    @Override
    protected void printDoc(IgnDoc result, Document baseDoc, List<IgnLine> lines) throws IOException {
        // Only the booked document reaches the printer; baseDoc and lines are ignored here.
        DocPrinter.printIgnDoc(result);
    }
}
