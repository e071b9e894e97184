/*
 * Lists booked deliveries, fetched by a blocking B1IO call and dated by their document date. A
 * tapped delivery opens in DlnBookedDocActivity with "history mode" set to true.
 */
package de.cyletix.wms.ui.dln;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class DlnHistoryActivity extends DocumentsActivity<ListActivity.State<DlnDoc>, DlnDoc, DocumentsActivity.LineViews> {
    @Override
    protected int docNumTextViewStringRes() {
        return R.string.dln_docs_text_doc_num;
    }

    @Override
    protected int docDateTextViewStringRes() {
        return R.string.dln_docs_text_doc_date;
    }

    @Override
    protected List<DlnDoc> getDocuments() throws IOException {
        return B1IO.in().getDlnDocs();
    }

    @Override
    protected Date getDocumentDate(DlnDoc doc) {
        // The document date is used here, whereas the base-doc list dates entries by due date.
        return doc.date;
    }

    @Override
    protected void onItemClick(int pos, View view, int id, DlnDoc item) {
        startActivity(new IntentEncoder(this, DlnBookedDocActivity.class)
                .put("document", item)
                .put("history mode", true)
                .finish());
    }

}
