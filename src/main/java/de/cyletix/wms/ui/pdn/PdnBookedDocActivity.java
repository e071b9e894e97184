/*
 * Shows a booked PdnDoc with its lines loaded through B1IO, labels its base document by type, and
 * prints it. Printing happens under the FOOD profile, or when a PDN print layout id is configured.
 */
package de.cyletix.wms.ui.pdn;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.pch.PchDoc;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.por.PorDoc;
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

public class PdnBookedDocActivity extends BookedDocActivity<PdnDoc, PdnLine> {

    @Override
    protected String getDocNumText(Document document) {
        return getString(R.string.pdn_text_doc_num, document.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document baseDoc) {
        // Exact class checks, so the order of the two branches does not matter. Any other type is
        // reported through Util.error and gets an empty label.
        if (baseDoc.getClass() == PorDoc.class) {
            return getString(R.string.pdn_text_base_por_num, baseDoc.docNum);
        } else if (baseDoc.getClass() == PchDoc.class) {
            return getString(R.string.pdn_text_base_pch_num, baseDoc.docNum);
        } else {
            Util.error("Unsupported base document type: " + baseDoc.getClass());
            return "";
        }
    }

    @Override
    protected void fetchLines(int docId, ResultHandler<List<PdnLine>> resultHandler, ExceptionHandler errorHandler) {
        B1IO.in().getPdnLines(docId, resultHandler, errorHandler);
    }

    @Override
    protected boolean shouldPrintDoc() {
        // Str.nonempty means that a null or empty layout id disables printing outside FOOD.
        return Profile.prof == Profile.FOOD || Str.nonempty(PrintSettings.get().pdnLayoutId);
    }

    @Override
    protected void printDoc(PdnDoc doc, Document baseDoc, List<PdnLine> lines) throws IOException {
        // The printer is given the PdnDoc alone. The base document and lines are not passed on.
        DocPrinter.printPdnDoc(doc);
    }

}
