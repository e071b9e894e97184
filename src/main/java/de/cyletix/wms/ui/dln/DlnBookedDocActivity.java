/*
 * Shows a booked delivery with its lines, which are fetched by doc id through B1IO, and decides
 * whether to print it. The base doc label depends on the exact class: orders and invoices get
 * their own strings, and any other class is reported through Util.error and shown as an empty
 * string. Both due-date labels use the delivery-date string. Printing happens always in the FOOD
 * profile, otherwise only when PrintSettings holds a non-empty delivery layout id.
 */
package de.cyletix.wms.ui.dln;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.io.IOException;
import java.util.List;

public class DlnBookedDocActivity extends BookedDocActivity<DlnDoc, DlnLine> {

    @Override
    protected String getDocNumText(Document doc) {
        return getString(R.string.dln_text_doc_num, doc.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document baseDoc) {
        // Exact class comparison keeps invoices apart from orders; since InvDoc is an RdrDoc
        // subtype, an instanceof RdrDoc test would also match invoices.
        if (baseDoc.getClass() == RdrDoc.class) {
            return getString(R.string.dln_text_base_doc_num_rdr, baseDoc.docNum);
        } else if (baseDoc.getClass() == InvDoc.class) {
            return getString(R.string.dln_text_base_doc_num_inv, baseDoc.docNum);
        } else {
            Util.error("Unsupported base document type: " + baseDoc.getClass());
            return "";
        }
    }

    @Override
    protected int getDueDateStringRef(Document document) {
        return R.string.lines_text_delivery_date;
    }

    @Override
    protected int getDueDateStringRef(Line<?> line) {
        return R.string.lines_text_delivery_date;
    }

    @Override
    protected void fetchLines(int docId, ResultHandler<List<DlnLine>> resultHandler, ExceptionHandler exceptionHandler) {
        B1IO.in().getDlnLines(docId, resultHandler, exceptionHandler);
    }

    @Override
    protected boolean shouldPrintDoc() {
        if (Profile.prof == Profile.FOOD) {
            return true;
        }
        PrintSettings ps = PrintSettings.get();
        return Str.nonempty(ps.dlnLayoutId);
    }

    @Override
    protected void printDoc(DlnDoc doc, Document baseDoc, List<DlnLine> lines) throws IOException {
        // The cast holds for both orders and invoices because InvDoc extends RdrDoc; a base doc of
        // an unrelated class would throw ClassCastException here.
        DocPrinter.printDlnDoc(doc, (RdrDoc) baseDoc, lines);
    }
}
