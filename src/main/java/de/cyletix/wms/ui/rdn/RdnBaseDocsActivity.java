/*
 * Lets the user choose RrrDoc records as base documents for a new Rdn document, with Rdn labels.
 * The generic BaseDocsActivity runs the list and the selection. This subclass supplies the string
 * resources, shows each document's due date as its date, uses CustomersActivity to pick a partner,
 * and provides the B1IO.in() fetchers for documents, partners and the lines of several chosen base
 * documents. A chosen document leads on to RdnLinesActivity.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.rrr.RrrDoc;
import de.cyletix.wms.models.rrr.RrrLine;
import de.cyletix.wms.ui.base.CustomersActivity;
import de.cyletix.wms.ui.generic.BaseDocsActivity;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class RdnBaseDocsActivity extends BaseDocsActivity<ListActivity.State<RrrDoc>, RrrDoc, RrrLine, DocumentsActivity.LineViews> {
    @Override
    protected int multiBaseDocActionItemStringRes() { return R.string.rdn_base_docs_action_rdn; }

    @Override
    protected int noBaseDocButtonStringRes() { return R.string.rdn_base_docs_button_rdn; }

    @Override
    protected int docNumTextViewStringRes() { return R.string.rdn_base_docs_text_doc_num; }

    @Override
    protected int docDateTextViewStringRes() { return R.string.rdn_base_docs_text_date; }

    @Override
    protected Date getDocumentDate(RrrDoc doc) { return doc.dueDate; }

    @Override
    protected Class<?> getBusinessPartnersActivityClass() { return CustomersActivity.class; }

    @Override
    protected void getBusinessPartner(String cardCode, ResultHandler<BusinessPartner> onResult, ExceptionHandler onError) {
        B1IO.in().getBusinessPartner(cardCode, onResult, onError);
    }

    @Override
    protected List<RrrDoc> getDocuments() throws IOException {
        // Unlike the other fetchers, this one returns its list directly and lets IOException
        // propagate instead of using result and error handlers.
        return B1IO.in().getRrrDocs();
    }

    @Override
    protected void getMultiBaseDocLines(List<RrrDoc> baseDocs, ResultHandler<List<RrrLine>> onResult, ExceptionHandler onError) {
        // Only the docId of each selected RrrDoc is sent, and the lines of all of them come back
        // together in one result list.
        B1IO.in().getRrrLines(Fn.map(baseDocs, d -> d.docId), onResult, onError);
    }

    @Override
    protected Class<?> getSubDocActivityClass() { return RdnLinesActivity.class; }

    @Override
    protected Class<?> getHistoryActivityClass() { return null; }

    /**
     * Returns 0, which goes with the null history class above.
     */
    @Override
    protected int historyOptionStringRes() { return 0; }
}
