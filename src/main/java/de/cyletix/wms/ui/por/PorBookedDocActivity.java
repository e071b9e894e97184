/*
 * Shows a booked purchase order by filling in what the generic booked-document screen asks for.
 * Lines are loaded from the B1 backend by document entry. Labels use the delivery date and
 * purchase order number strings. Printing goes through the purchase order printer and is offered
 * only when a purchase order layout is configured.
 */
package de.cyletix.wms.ui.por;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class PorBookedDocActivity extends BookedDocActivity<PorDoc, PorLine> {

    @Override
    protected int getDueDateStringRef(Document doc) {
        return R.string.lines_text_delivery_date;
    }

    @Override
    protected int getDueDateStringRef(Line<?> line) {
        return R.string.lines_text_delivery_date;
    }

    @Override
    protected void fetchLines(int docEntry, ResultHandler<List<PorLine>> success, ExceptionHandler error) {
        B1IO.in().getPorLines(docEntry, success, error);
    }

    @Override
    protected boolean shouldPrintDoc() {
        return Str.nonempty(PrintSettings.get().porLayoutId);
    }

    @Override
    protected void printDoc(PorDoc doc, Document bookedDoc, List<PorLine> bookedLines) throws IOException {
        DocPrinter.printPorDoc(doc);
    }

    @Override
    protected String getDocNumText(Document doc) {
        return getString(R.string.por_text_doc_num, doc.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document doc) {
        throw new UnsupportedOperationException("POR base documents not supported.");
    }

}
