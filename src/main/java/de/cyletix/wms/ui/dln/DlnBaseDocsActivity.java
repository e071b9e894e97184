/*
 * Lists open sales orders and invoices that a delivery can be based on, by filling
 * BaseDocsActivity's hooks with delivery strings, fetches and target activities. getDocuments
 * merges RdrDoc and InvDoc lists, sorted by due date. getMultiBaseDocLines splits the chosen docs
 * back by exact class and chains two async line fetches into one result. The FOOD profile swaps
 * the action menu for one that prints the checked docs. The COATING profile turns a GS1 scan
 * carrying an order id into a barcode lookup that opens DlnLinesActivity prefilled with item,
 * unit, batch and quantity.
 */
package de.cyletix.wms.ui.dln;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.base.CustomersActivity;
import de.cyletix.wms.ui.generic.BaseDocsActivity;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DlnBaseDocsActivity extends BaseDocsActivity<ListActivity.State<RdrDoc>, RdrDoc, RdrLine, DlnBaseDocsActivity.LineViews> {

    @Override
    protected int historyOptionStringRes() {
        return R.string.dln_base_docs_option_dln_docs;
    }

    @Override
    protected int multiBaseDocActionItemStringRes() {
        return R.string.dln_base_docs_action_dln;
    }

    @Override
    protected int noBaseDocButtonStringRes() {
        return R.string.dln_base_docs_button_dln;
    }

    @Override
    protected int docNumTextViewStringRes() {
        return R.string.dln_base_docs_text_doc_num;
    }

    @Override
    protected int docDateTextViewStringRes() {
        return R.string.dln_base_docs_text_date;
    }

    @Override
    protected Date getDocumentDate(RdrDoc baseDoc) {
        return baseDoc.dueDate;
    }

    @Override
    protected Class<?> getHistoryActivityClass() {
        return DlnHistoryActivity.class;
    }

    @Override
    protected Class<?> getBusinessPartnersActivityClass() {
        return CustomersActivity.class;
    }

    @Override
    protected void getBusinessPartner(String identifier, ResultHandler<BusinessPartner> resultHandler, ExceptionHandler exceptionHandler) {
        B1IO.in().getBusinessPartner(identifier, resultHandler, exceptionHandler);
    }

    @Override
    protected List<RdrDoc> getDocuments() throws IOException {
        // Both fetches are blocking calls, so any IOException reaches the caller. Invoices go into
        // the RdrDoc list, which works because InvDoc is a subtype of RdrDoc.
        List<RdrDoc> rdrDocs = B1IO.in().getRdrDocs();
        List<InvDoc> invDocs = B1IO.in().getInvDocs();
        List<RdrDoc> combinedList = new ArrayList<>(rdrDocs.size() + invDocs.size());
        combinedList.addAll(rdrDocs);
        combinedList.addAll(invDocs);
        // Collections.sort is stable, so an order and an invoice with the same due date keep
        // orders first, the order in which they were added.
        Collections.sort(combinedList, Fn.comparator(d -> d.dueDate));
        return combinedList;
    }

    @Override
    protected void getMultiBaseDocLines(List<RdrDoc> baseDocs, ResultHandler<List<RdrLine>> resultHandler, ExceptionHandler exceptionHandler) {
        // Exact class checks are needed because InvDoc is an RdrDoc: an instanceof RdrDoc test
        // would also put invoices into the order list. A doc of any other subclass lands in
        // neither list.
        List<RdrDoc> rdrDocs = Fn.filter(baseDocs, d -> d.getClass() == RdrDoc.class);
        List<RdrDoc> invDocs = Fn.filter(baseDocs, d -> d.getClass() == InvDoc.class);
        // Invoice lines are requested only after order lines arrive, so the handler gets order
        // lines first, then invoice lines. A failure in either call goes to the same
        // exceptionHandler.
        B1IO.in().getRdrOpenLines(
                Fn.map(rdrDocs, rdr -> rdr.docId),
                rdrLines -> B1IO.in().getInvOpenLines(
                        Fn.map(invDocs, inv -> inv.docId),
                        invLines -> {
                            List<RdrLine> allLines = new ArrayList<>(rdrLines.size() + invLines.size());
                            allLines.addAll(rdrLines);
                            allLines.addAll(invLines);
                            resultHandler.run(allLines);
                        },
                        exceptionHandler
                ),
                exceptionHandler
        );
    }

    @Override
    protected Class<?> getSubDocActivityClass() {
        return DlnLinesActivity.class;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // In the FOOD profile the base menu is replaced entirely by the food action menu.
        if (Profile.prof == Profile.FOOD) {
            getMenuInflater().inflate(R.menu.actions_base_docs_food, menu);
            return true;
        } else {
            return super.onCreateActionMode(actionMode, menu);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // In the FOOD profile every action item prints the checked docs, whichever menuItem was
        // clicked. Printing runs through Async.run with a progress dialog. On success the dialog
        // closes and all items are unchecked. The third callback only closes the dialog, so the
        // selection stays for another try.
        if (Profile.prof == Profile.FOOD) {
            showProgressDialog();
            Async.run(
                    () -> DocPrinter.printFoodRdrDocs(getCheckedItems()),
                    () -> {
                        dismissProgressDialog();
                        uncheckAllItems();
                    },
                    this::dismissProgressDialog);
            return true;
        } else {
            return super.onActionItemClicked(actionMode, menuItem);
        }
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(final ListItemView<LineViews, RdrDoc> priv) {
        super.prepareView(priv);
        LineViews v = priv.views;
        RdrDoc baseDoc = priv.item;
        // For invoices the doc number text is replaced by the invoice-number string, and the
        // unpaid marker shows only when paid is false. Orders always hide that marker.
        if (baseDoc instanceof InvDoc) {
            InvDoc inv = (InvDoc) baseDoc;
            String invText = getString(R.string.dln_base_docs_text_inv_num, baseDoc.docNum);
            v.docNumTextView.setText(invText);
            v.unpaidTextView.setVisibility(inv.paid ? View.GONE : View.VISIBLE);
        } else {
            v.unpaidTextView.setVisibility(View.GONE);
        }
        // Each optional field sets its visibility in both branches, so a row's look depends only
        // on its own document.
        if (Str.empty(baseDoc.transportType)) {
            v.transportTypeTextView.setVisibility(View.GONE);
        } else {
            v.transportTypeTextView.setVisibility(View.VISIBLE);
            String tType = getString(R.string.dln_base_docs_text_transport_type, baseDoc.transportType);
            v.transportTypeTextView.setText(tType);
        }
        if (Str.empty(baseDoc.woolWab)) {
            v.woolWabTextView.setVisibility(View.GONE);
        } else {
            v.woolWabTextView.setVisibility(View.VISIBLE);
            v.woolWabTextView.setText("WAB: " + baseDoc.woolWab);
        }
        v.isPrimeTextView.setVisibility(baseDoc.isPrimeOrder ? View.VISIBLE : View.GONE);
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // Profiles other than COATING, and COATING scans whose order id is 0, fall back to the
        // generic GS1 handling.
        if (Profile.prof != Profile.COATING) {
            super.handleGS1(gs1);
            return;
        }
        int coatingRdrDocId = gs1.getCoatingRdrDocId();
        if (coatingRdrDocId == 0) {
            super.handleGS1(gs1);
            return;
        }
        // The order is looked up only among the already loaded list items. A scan for an order
        // that is not in the list shows an alert and fetches nothing.
        RdrDoc baseDoc = Fn.find(getItems(), rdr -> rdr.docId == coatingRdrDocId);
        if (baseDoc == null) {
            Alert.show(this, "Kundenauftrag nicht gefunden");
            return;
        }
        showProgressDialog();
        // The item barcode from the scan is resolved through B1IO. On failure only the progress
        // dialog is closed.
        B1IO.in().getBarcodes(gs1.getItemBarcode(), (List<Barcode> barcodes) -> {
            dismissProgressDialog();
            if (barcodes.isEmpty()) {
                Alert.show(this, "Artikel nicht gefunden");
            } else {
                // When several barcodes match, only the first one's item and unit are used.
                Barcode ean = barcodes.get(0);
                startActivity(new IntentEncoder(this, getSubDocActivityClass())
                        .put("base doc", baseDoc)
                        .put("coating item", ean.item)
                        .put("coating unit", ean.unit)
                        .put("coating batch number", gs1.getBatchNumber())
                        .put("coating quantity", gs1.getQuantity())
                        .finish()
                );
            }
        }, this::dismissProgressDialog);
    }

    /**
     * Adds the unpaid, transport type, WAB and prime views to the shared document row views that
     * prepareView fills.
     */
    static class LineViews extends DocumentsActivity.LineViews {
        private TextView unpaidTextView;
        private TextView transportTypeTextView;
        private TextView woolWabTextView;
        private TextView isPrimeTextView;
    }

}
