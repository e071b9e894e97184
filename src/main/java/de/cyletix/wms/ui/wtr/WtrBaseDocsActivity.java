/*
 * Lists open transfer requests as base documents for a stock transfer. The requests are loaded
 * through B1IO and shown with their due date. The open lines of all selected requests are fetched
 * together before WtrLinesActivity takes over. No business partner is required and no history
 * screen exists. When a request moves stock between two different warehouses, its row shows both
 * warehouses joined by an arrow.
 */
package de.cyletix.wms.ui.wtr;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.ui.base.CustomersActivity;
import de.cyletix.wms.ui.generic.BaseDocsActivity;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class WtrBaseDocsActivity
extends BaseDocsActivity<ListActivity.State<WtqDoc>, WtqDoc, WtqLine, DocumentsActivity.LineViews> {

    /**
     * The history option label throws because this list has no history screen.
     */
    @Override protected int historyOptionStringRes() { throw new UnsupportedOperationException(); }

    @Override protected int multiBaseDocActionItemStringRes() { return R.string.wtr_base_docs_action_wtr; }

    @Override protected int noBaseDocButtonStringRes() { return R.string.wtr_base_docs_button_wtr; }

    @Override protected Class<?> getBusinessPartnersActivityClass() { return CustomersActivity.class; }

    @Override protected Class<?> getHistoryActivityClass() { return null; }

    /**
     * The document number is passed straight through as the key for the business partner lookup.
     */
    @Override protected void getBusinessPartner(String docNum, ResultHandler<BusinessPartner> resultHandler, ExceptionHandler handleException) {
        B1IO.in().getBusinessPartner(docNum, resultHandler, handleException);
    }

    @Override protected List<WtqDoc> getDocuments() throws IOException {
        return B1IO.in().getWtqDocs();
    }

    @Override
    protected void getMultiBaseDocLines(List<WtqDoc> multiSelection, ResultHandler<List<WtqLine>> resultHandler, ExceptionHandler handleException) {
        // The selected requests are reduced to their document ids, so the open lines of all of
        // them are requested in one call.
        B1IO.in().getWtqOpenLines(Fn.map(multiSelection, d -> d.docId), resultHandler, handleException);
    }

    @Override protected Class<?> getSubDocActivityClass() { return WtrLinesActivity.class; }

    @Override protected int docNumTextViewStringRes() { return R.string.wtr_base_docs_text_doc_num; }

    @Override protected int docDateTextViewStringRes() { return R.string.wtr_base_docs_text_due_date; }

    @Override protected Date getDocumentDate(WtqDoc doc) { return doc.dueDate; }

    @Override protected boolean needsBusinessPartner() { return false; }

    @Override
    protected void prepareView(ListItemView<DocumentsActivity.LineViews, WtqDoc> listItemView) {
        super.prepareView(listItemView);
        DocumentsActivity.LineViews views = listItemView.views;
        WtqDoc doc = listItemView.item;

        // For a request inside one warehouse, the base class's warehouse text stays. Otherwise it
        // is replaced by the source and target display strings joined with an arrow.
        if (!doc.warehouse.equals(doc.warehouseTo)) {
            String shortReport = doc.warehouse.displayString() + " → " + doc.warehouseTo.displayString();
            views.warehouseTextView.setText(shortReport);
        }
    }
}
