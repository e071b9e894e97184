/*
 * Edits the cheese allocation of one document's lines, which arrive in the intent together with
 * the document. Each row shows item, open quantity and due date, plus three tappable fields. Batch
 * opens CheeseAllocBatchesActivity for a result, while expiry and employee open text dialogs.
 * Every edit is written into the RdrLine behind the row, the line itself or a pick-list line's
 * base line, and the list is redrawn. Saving groups those RdrLines by order document, sends one
 * update per order in the background, then confirms and closes the screen.
 */
package de.cyletix.wms.ui.cheese.alloc;

import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CheeseAllocLinesActivity extends ListActivity<ListActivity.State<Line<?>>, Line<?>, CheeseAllocLinesActivity.LineViews> {

    public static final String DOCUMENT = "doc";
    public static final String LINES = "lines";

    /**
     * Request code for the batch picker, matched in onActivityResult to tell its result apart from
     * others.
     */
    private final int REQUEST_BATCHES = genInt();

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        views.bottomButton.setVisibility(View.VISIBLE);
        views.bottomButton.setText(R.string.save);
        // Header view.
        Document doc = intentDecoder.getModel(DOCUMENT);
        HeaderViews headerViews = new HeaderViews().init(views.headerFrame);
        headerViews.customerCodeTextView.setText(doc.businessPartner.code);
        headerViews.customerNameTextView.setText(doc.businessPartner.name);
        String title;
        if (doc instanceof PklDoc) {
            title = "Kommissionierliste " + doc.docNum;
        } else {
            title = "Kundenauftrag " + doc.docNum;
        }
        headerViews.docNumTextView.setText(title);
        // Items.
        List<Line<?>> lines = intentDecoder.getModelList(LINES);
        // The lines are exactly those CheeseAllocDocsActivity grouped under this document, so only
        // open lines of the allocated item codes appear.
        addItems(lines);
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_cheese_alloc_lines;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_cheese_alloc_lines;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_cheese_alloc_line;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, Line<?>> listItemView) {
        final int position = listItemView.position;
        LineViews views = listItemView.views;
        Line<?> line = listItemView.item;
        final RdrLine rdrLine = Helper.getRdrLine(line);
        views.itemCodeTextView.setText(line.item.code);
        views.quantityTextView.setText(NF.format(line.openQuantity));
        views.dueDateTextView.setText(DF.format(line.dueDate));
        views.batchNumberEditText.setText(rdrLine.cheeseAllocBatch);
        // Shows the entered expiry or, if none, the default computed by expiryDate.
        views.expiryDateEditText.setText(DF.format(expiryDate(rdrLine)));
        views.employeeEditText.setText(rdrLine.cheeseAllocEmployee);
        views.batchNumberEditText.setOnClickListener(v -> {
            // The row index is kept in state because the picked batches arrive later in
            // onActivityResult, which reads it back to find the line.
            state.editedItemIndex = position;
            startActivityForResult(new IntentEncoder(this, CheeseAllocBatchesActivity.class)
                    .put("line", line)
                    .put("quantity", line.openQuantity)
                    .put("unit", line.unit)
                    .finish(), REQUEST_BATCHES);
        });
        views.expiryDateEditText.setOnClickListener(v -> {
            new TextInputDialog().show(this, "MHD", input -> {
                // If DF.parse returns null the stored expiry stays unchanged and an alert is shown
                // instead.
                Date date = DF.parse(input);
                if (date != null) {
                    rdrLine.cheeseAllocExpiry = date;
                    refreshList();
                } else {
                    Alert.show(this, R.string.error_input_expiry_date);
                }
            });
        });
        views.employeeEditText.setOnClickListener(v -> {
            new TextInputDialog().show(this, "Mitarbeiter", input -> {
                // Input is stored as typed; an empty entry leaves the document marked incomplete
                // in the documents list.
                rdrLine.cheeseAllocEmployee = input;
                refreshList();
            });
        });
    }

    /**
     * Returns the stored expiry if set; otherwise the due date plus the item's
     * cheeseExpiryRemainder days, or 24 days when that is zero or negative. For example, remainder
     * 0 gives due date + 24 days and remainder 10 gives due date + 10 days. The default is only
     * shown; cheeseAllocExpiry stays null until a date is entered.
     */
    private Date expiryDate(RdrLine line) {
        if (line.cheeseAllocExpiry != null) {
            return line.cheeseAllocExpiry;
        }
        Calendar date = Calendar.getInstance();
        date.setTime(line.dueDate);
        int remainder = line.item.cheeseExpiryRemainder;
        date.add(Calendar.DAY_OF_MONTH, remainder <= 0 ? 24 : remainder);
        return date.getTime();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intentDecoder) {
        if (requestCode == REQUEST_BATCHES && resultCode == RESULT_OK) {
            Line<?> line = getItem(state.editedItemIndex);
            RdrLine rdrLine = Helper.getRdrLine(line);
            List<Batch> batches = intentDecoder.getModelList("batches");
            // Builds one entry per returned batch, the batch number followed by the line's
            // quantity for that batch and its unit in parentheses, and joins the entries with ",
            // ".
            rdrLine.cheeseAllocBatch = Str.join(", ", Fn.map(batches, b -> {
                double batchQuantity = line.getBatchQuantity(b);
                return b.getBatchNumber() + " (" + NF.format(batchQuantity, b.unit.name) + ")";
            }));
            refreshList();
        } else super.onActivityResult(requestCode, resultCode, intentDecoder);
    }

    @Override
    public void onClickBottomButton(View v) {
        startBottomButtonProgressDisplay();
        Async.run(() -> {
            // Mapping through Helper makes pick-list lines save into their order lines. Grouping
            // by order document sends one updateCheeseAlloc call per order, even when a pick
            // list's lines belong to different orders.
            List<RdrLine> rdrLines = Fn.map(getItems(), Helper::getRdrLine);
            Map<RdrDoc, List<RdrLine>> docLines = Fn.group(rdrLines, line -> (RdrDoc) line.document);
            for (RdrDoc doc : docLines.keySet()) {
                B1IO.out().updateCheeseAlloc(doc, docLines.get(doc));
            }
        }, () -> {
            endBottomButtonProgressDisplay();
            Alert.show(this, R.string.alert_transfer_done, this::finish);
        }, e -> endBottomButtonProgressDisplay(e));
    }

    static class LineViews extends ViewsDeclarator {

        private TextView itemCodeTextView;
        private TextView quantityTextView;
        private TextView dueDateTextView;
        private TextView batchNumberEditText;
        private TextView expiryDateEditText;
        private TextView employeeEditText;
    }

    private static class HeaderViews extends ViewsDeclarator {

        private TextView customerCodeTextView;
        private TextView customerNameTextView;
        private TextView docNumTextView;
    }

    /**
     * Empty on purpose: rows react only through the field click listeners set in prepareView.
     */
    @Override
    protected void onItemClick(int position, View view, int id, Line<?> line) {
    }
}
