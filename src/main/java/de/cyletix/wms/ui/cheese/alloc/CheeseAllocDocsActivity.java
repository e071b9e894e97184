/*
 * Builds the cheese-allocation worklist from pick-list lines and unreleased customer-order lines.
 * Only open lines of a fixed set of item codes are kept. Kept lines are grouped by their document,
 * and pick-list documents take partner and due date from their first line. Documents are sorted by
 * due date and flagged complete when every line's RdrLine has both a batch and an employee. The
 * grouping stays in docLines, so a tapped document opens CheeseAllocLinesActivity with exactly its
 * filtered lines.
 */
package de.cyletix.wms.ui.cheese.alloc;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.ui.generic.DocumentsActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CheeseAllocDocsActivity
        extends DocumentsActivity<ListActivity.State<Document>, Document, DocumentsActivity.LineViews> {

    /**
     * Filtered lines per document, replaced on each load by handleLines and read by onItemClick;
     * its keys are the Document instances referenced by the lines.
     */
    private Map<Document, List<Line<?>>> docLines;

    @Override
    protected int docNumTextViewStringRes() {
        return R.string.cheese_alloc_docs_text_doc_num;
    }

    @Override
    protected int docDateTextViewStringRes() {
        return R.string.cheese_alloc_docs_text_due_date;
    }

    @Override
    protected List<Document> getDocuments() throws IOException {
        List<PklLine> pklLines = B1IO.in().getPklLinesOverview();
        List<RdrLine> rdrLines = B1IO.in().getUnreleasedRdrLines();
        List<Line<?>> lines = new ArrayList<>(pklLines.size() + rdrLines.size());
        lines.addAll(pklLines);
        lines.addAll(rdrLines);
        // Both sources go into one list so a single filter and grouping pass handles them alike.
        return handleLines(lines);
    }

    private List<Document> handleLines(List<Line<?>> lines) {
        docLines = Fn.group(Fn.filter(lines, this::lineFilter), line -> line.document);
        for (Map.Entry<Document, List<Line<?>>> entry : docLines.entrySet()) {
            Document doc = entry.getKey();
            if (doc instanceof PklDoc) {
                // Only the first line is read: its due date, and the partner of its base line's
                // document, become the pick list's header values used for sorting and display.
                Line<?> line = entry.getValue().get(0);
                doc.businessPartner = line.baseLine.document.businessPartner;
                doc.dueDate = line.dueDate;
            }
        }
        List<Document> docs = new ArrayList<>(docLines.keySet());
        Collections.sort(docs, Fn.comparator(doc -> doc.dueDate));
        for (Document doc : docs) {
            // Helper.getRdrLine maps pick-list lines to their order lines, so completeness is
            // judged on the order line's fields, which the lines screen edits.
            doc.cheeseAllocComplete = Fn.all(docLines.get(doc), line -> {
                String cheeseAllocBatch = Helper.getRdrLine(line).cheeseAllocBatch;
                String cheeseAllocEmployee = Helper.getRdrLine(line).cheeseAllocEmployee;
                return Str.nonempty(cheeseAllocBatch) && Str.nonempty(cheeseAllocEmployee); });
        }
        return docs;
    }

    private boolean lineFilter(Line<?> line) {
        // Lines with nothing left open are dropped before grouping, so a document whose lines are
        // all delivered vanishes from the list.
        if (line.openQuantity == 0) {
            return false;
        }
        // Only these item codes take part; any other item makes the line drop out.
        switch (line.item.code) {
            case "0231": case "0232": case "0233": case "0234": case "02321":
                return true;
            default:
                return false;
        }
    }

    @Override
    protected Date getDocumentDate(Document doc) {
        return doc.dueDate;
    }

    @Override
    protected void prepareView(ListItemView<LineViews, Document> listItemView) {
        super.prepareView(listItemView);
        LineViews views = listItemView.views;
        Document doc = listItemView.item;
        String title;
        if (doc instanceof PklDoc) {
            title = "Kommissionierliste " + doc.docNum;
        } else {
            title = "Kundenauftrag " + doc.docNum;
        }
        views.docNumTextView.setText(title);
        // Green marks documents whose lines all have batch and employee filled, as computed in
        // handleLines.
        listItemView.setBackgroundResource(doc.cheeseAllocComplete ? R.color.green : R.color.transparent);
    }

    @Override
    protected void onItemClick(int position, View view, int id, Document doc) {
        startActivity(new IntentEncoder(this, CheeseAllocLinesActivity.class)
                .put(CheeseAllocLinesActivity.DOCUMENT, doc)
                .put(CheeseAllocLinesActivity.LINES, docLines.get(doc))
                .finish());
    }
}
