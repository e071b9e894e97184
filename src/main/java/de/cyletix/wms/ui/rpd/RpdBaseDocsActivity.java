/*
 * Configures the base-document picker for Rpd so that it offers PrrDoc documents. It plugs in the
 * string resources, the suppliers screen for business partners, and RpdLinesActivity as the screen
 * that opens for the chosen documents. Document lists come from a blocking B1IO call that may
 * throw IOException. Business partners and lines for several selected documents are fetched
 * through callbacks. This screen supplies no history screen class and no history option string.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.prr.PrrDoc;
import de.cyletix.wms.models.prr.PrrLine;
import de.cyletix.wms.ui.base.SuppliersActivity;
import de.cyletix.wms.ui.generic.BaseDocsActivity;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class RpdBaseDocsActivity extends BaseDocsActivity<ListActivity.State<PrrDoc>, PrrDoc, PrrLine, DocumentsActivity.LineViews> {
    @Override
    protected int multiBaseDocActionItemStringRes() {
        return R.string.rpd_base_docs_action_rpd;
    }

    @Override
    protected int noBaseDocButtonStringRes() {
        return R.string.rpd_base_docs_button_rpd;
    }

    @Override
    protected int docNumTextViewStringRes() {
        return R.string.rpd_base_docs_text_doc_num;
    }

    @Override
    protected int docDateTextViewStringRes() {
        return R.string.rpd_base_docs_text_date;
    }

    @Override
    protected Date getDocumentDate(PrrDoc prrDoc) {
        // The date shown for each PrrDoc is its due date, not a creation date.
        return prrDoc.dueDate;
    }

    @Override
    protected Class<?> getBusinessPartnersActivityClass() {
        // Business partners are picked from the suppliers screen.
        return SuppliersActivity.class;
    }

    @Override
    protected Class<?> getHistoryActivityClass() {
        // Returns no history screen class; historyOptionStringRes returns 0 together with this.
        return null;
    }

    @Override
    protected int historyOptionStringRes() {
        return 0;
    }

    @Override
    protected void getBusinessPartner(String cardCode, ResultHandler<BusinessPartner> resultHandler, ExceptionHandler errorHandler) {
        // Forwards to B1IO; the result or the error arrives through the given handlers, not as a
        // return value.
        B1IO.in().getBusinessPartner(cardCode, resultHandler, errorHandler);
    }

    @Override
    protected List<PrrDoc> getDocuments() throws IOException {
        // This call is synchronous and throws IOException, so the caller must not run it on a
        // thread where blocking is not allowed.
        return B1IO.in().getPrrDocs();
    }

    @Override
    protected void getMultiBaseDocLines(List<PrrDoc> collect, ResultHandler<List<PrrLine>> handler, ExceptionHandler errorHandler) {
        // Reduces the selected documents to their docIds before the single lines request. For
        // example, documents with docIds 5 and 9 become the list [5, 9].
        B1IO.in().getPrrLines(Fn.map(collect, (PrrDoc doc) -> doc.docId), handler, errorHandler);

    }

    @Override
    protected Class<?> getSubDocActivityClass() {
        return RpdLinesActivity.class;
    }
}
