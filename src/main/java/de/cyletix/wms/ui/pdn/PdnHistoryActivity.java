/*
 * Lists the booked PdnDocs from B1IO with their document date. Tapping one opens
 * PdnBookedDocActivity in history mode.
 */
package de.cyletix.wms.ui.pdn;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class PdnHistoryActivity
        extends DocumentsActivity<ListActivity.State<PdnDoc>, PdnDoc, DocumentsActivity.LineViews> {

    @Override
    protected int docNumTextViewStringRes() {
        return R.string.pdn_docs_text_doc_num;
    }

    @Override
    protected int docDateTextViewStringRes() {
        return R.string.pdn_docs_text_doc_date;
    }

    @Override
    protected Date getDocumentDate(PdnDoc document) {
        return document.date;
    }

    @Override
    protected List<PdnDoc> getDocuments() throws IOException {
        // A synchronous fetch whose IOException goes to the caller.
        return B1IO.in().getPdnDocs();
    }

    @Override
    protected void onItemClick(int position, View view, int index, PdnDoc selectedItem) {
        // Passes the chosen document together with a history-mode flag set to true.
        startActivity(new IntentEncoder(this, PdnBookedDocActivity.class)
                .put("document", selectedItem)
                .put("history mode", true)
                .finish());
    }

}
