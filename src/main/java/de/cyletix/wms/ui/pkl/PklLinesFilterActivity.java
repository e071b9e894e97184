/*
 * Lists the orders in a picking list, one row per distinct base document, and opens the line
 * screen for the chosen order. Lines come from external storage when saved there, otherwise from
 * B1IO, and the full set is kept in allLines while only the first line of each document becomes a
 * list item. Each row's header colour is worked out from all lines of its document, and a checkbox
 * hides orders whose lines are all fully picked. The header shows pick date and comments, plus
 * customer, address and, under CHEESE, due date when the rows share one address. Loading runs on
 * first creation and again on every resume.
 */
package de.cyletix.wms.ui.pkl;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PklLinesFilterActivity extends ListActivity<PklLinesActivity.State, PklLine, PklLinesFilterActivity.LineViews> {

    public static final String PKL_DOC = "picking list";

    /**
     * One shared span makes the label prefixes bold; it is appended with flags 0.
     */
    private static final StyleSpan Bold = new StyleSpan(android.graphics.Typeface.BOLD);

    private ExternalStorage storage;
    private HeaderViews header;
    private ListHeaderViews listHeader;

    private PklDoc pklDoc;
    /**
     * Every loaded line, whereas the list items hold one line per document; colouring and the
     * picked filter read this list.
     */
    private List<PklLine> allLines = new ArrayList<>();

    //Views
    static class LineViews extends ViewsDeclarator {
        ConstraintLayout docHeaderLayout;
        TextView docNumTextView;
        TextView docCustomerTextView;
        TextView docDueDateTextView;
        TextView docAddressTextView;
        TextView commentsTextView;
        TextView pickerTextView;
        TextView primeOrderTextView;
        TextView cheeseDeliveryDateTextView;
        ConstraintLayout lineLayout;
    }

    private static class HeaderViews extends ViewsDeclarator {
        TextView commentsTextView;
        TextView dueDateTextView;
        TextView addressTextView;
        TextView customerTextView;
    }

    private static class ListHeaderViews extends ViewsDeclarator{
        CheckBox hidePickedCheckBox;
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_pkl_lines;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_pkl_lines;
    }

    @Override
    protected void onCreate(IntentDecoder intent) {
        super.onCreate(intent);
        storage = ExternalStorage.get();
        // The picking list must come with the intent, since its number is read right away.
        pklDoc = intent.getModel(PKL_DOC);

        String title = getString(R.string.pkl_lines_text_doc_num, pklDoc.docNum);
        setTitle(title);

        header = new HeaderViews().init(views.headerFrame);
        header.dueDateTextView.setText(new SpannableStringBuilder()
                .append(getString(R.string.pkl_lines_text_pick_date), Bold, 0)
                .append(" ")
                .append(DF.format(pklDoc.dueDate))
        );
        if (Str.nonempty(pklDoc.comments)) {
            header.commentsTextView.setVisibility(View.VISIBLE);
            header.commentsTextView.setText(pklDoc.comments);
        }

        listHeader = new ListHeaderViews().init(views.listHeaderFrame);
        // Toggling the checkbox reapplies the current filter so picked orders appear or disappear
        // at once.
        listHeader.hidePickedCheckBox.setOnCheckedChangeListener((btn, state) -> refreshFilter());

        views.bottomButton.setVisibility(View.GONE);
        views.filterLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onFirstCreate(IntentDecoder intent) {
        super.onFirstCreate(intent);
        startFetchProgressDisplay();
        // The first task returns saved lines or null; on null the lines are fetched from B1IO, and
        // both error paths end the progress display.
        Async.run(
                () -> {
                    if (storage.hasPklLines(pklDoc)) {
                        return storage.loadPklLines(pklDoc);
                    } else {
                        return null;
                    }
                },
                priorLines -> {
                    if (priorLines != null) {
                        handlePklLines(priorLines);
                    } else {
                        B1IO.in().getFullPklLines(
                                pklDoc.docId,
                                this::handlePklLines,
                                (e) -> endFetchProgressDisplay(e)
                        );
                    }
                },
                e -> endFetchProgressDisplay(e)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        startFetchProgressDisplay();
        // Same load as on first creation, so coming back to this screen reloads the lines and
        // picks up any saved since.
        Async.run(
                () -> {
                    if (storage.hasPklLines(pklDoc)) {
                        return storage.loadPklLines(pklDoc);
                    } else {
                        return null;
                    }
                },
                priorLines -> {
                    if (priorLines != null) {
                        handlePklLines(priorLines);
                    } else {
                        B1IO.in().getFullPklLines(
                                pklDoc.docId,
                                this::handlePklLines,
                                (e) -> endFetchProgressDisplay(e)
                        );
                    }
                },
                e -> endFetchProgressDisplay(e)
        );
    }

    @Override
    protected void onRestoreState(Bundle b) {
        super.onRestoreState(b);
        // List items are restored by the base class, as saveAndRestoreListItems asks, so the
        // header can be rebuilt from them.
        updateHeaderInfo();
        refreshList();
    }

    private void handlePklLines(List<PklLine> lines) {
        endFetchProgressDisplay();
        allLines = lines;

        // Keeps the first line of each document id in load order; clearing before adding makes a
        // reload replace the rows instead of appending.
        List<String> addedDocIds = new ArrayList<>();
        List<PklLine> uniqueLines = new ArrayList<>();
        for(PklLine line : lines) {
            String docId = String.valueOf(line.baseLine.document.docId);
            if (!addedDocIds.contains(docId)) {
                addedDocIds.add(docId);
                uniqueLines.add(line);
            }
        }
        clearItems();
        addItems(uniqueLines);
        updateHeaderInfo();
    }

    private void updateHeaderInfo() {
        List<PklLine> items = getItems();
        if (items.size() == 0) {
            return;
        }

        // Counts changes between consecutive non-null addresses, not distinct ones: A,B,A gives 3
        // and A,A,B gives 2. Only a count of 1 fills the header; lines without an address are
        // skipped, and if all lack one nothing is shown.
        Address commonAddress = null;
        int numAddresses = 0;
        for (PklLine line : items) {
            Address a = line.baseLine.address;
            if (a != null) {
                if (commonAddress == null || !commonAddress.equals(a)) {
                    numAddresses++;
                    commonAddress = a;
                }
            }
        }
        if (numAddresses == 1) {
            // Due date and customer come from the first row's document, while the address is the
            // one shared by all rows.
            Document doc = items.get(0).baseLine.document;

            if(Profile.prof == Profile.CHEESE) {
                header.dueDateTextView.setText(new SpannableStringBuilder()
                        .append(getString(R.string.pkl_lines_text_due_date), Bold, 0)
                        .append(" ")
                        .append(DF.format(doc.dueDate))
                );
            }
            if (doc.businessPartner != null) {
                header.customerTextView.setVisibility(View.VISIBLE);
                header.customerTextView.setText(doc.businessPartner.name);
            }
            if (commonAddress.isValid) {
                header.addressTextView.setVisibility(View.VISIBLE);
                header.addressTextView.setText(commonAddress.formatLong());
            }
        }
    }

    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }

    @Override
    protected boolean applyNullFilter() {
        return true;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_pkl_overview;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews,PklLine> view) {
        LineViews v = view.views;
        PklLine line = view.item;

        // Rows are reused, so every optional view is set to visible or gone explicitly; only order
        // number, customer and header colour are shown.
        v.lineLayout.setVisibility(View.GONE);

        findBackgroundColor(line, v);

        v.docNumTextView.setText(getString(R.string.pkl_lines_text_order_number) + " " + line.baseLine.document.docNum);

        if(line.baseLine.document.businessPartner != null){
            v.docCustomerTextView.setVisibility(View.VISIBLE);
            v.docCustomerTextView.setText(getString(R.string.pkl_lines_text_customer) + " " + line.baseLine.document.businessPartner.name);
        }else{
            v.docCustomerTextView.setVisibility(View.GONE);
        }

        v.docDueDateTextView.setVisibility(View.GONE);
        v.docAddressTextView.setVisibility(View.GONE);
        v.pickerTextView.setVisibility(View.GONE);
        v.cheeseDeliveryDateTextView.setVisibility(View.GONE);
        v.commentsTextView.setVisibility(View.GONE);
        v.primeOrderTextView.setVisibility(View.GONE);
    }

    /**
     * Groups all lines of the row's document, counting lines with a positive quantity and, among
     * them, lines whose quantity equals the open quantity. Green when every line counts as picked,
     * which also marks the document picked; yellow when any has a quantity; otherwise transparent.
     * Example: 5/5, 2/4, 0/3 gives qtyCount 2 and pickCount 1, so yellow. Unlike isPicked, a line
     * with quantity 0 never counts as picked here.
     */
    protected void findBackgroundColor(PklLine line, LineViews v){
        List<PklLine> currentLines = new ArrayList<>();
        for (PklLine pklLine : allLines) {
            if (Objects.equals(pklLine.baseLine.document.docNum, line.baseLine.document.docNum)){
                currentLines.add(pklLine);
            }
        }
        int pickCount = 0;
        int qtyCount = 0;
        for(PklLine pklLine : currentLines){
            if(pklLine.getQuantity() > 0){
                qtyCount++;
                if(pklLine.getQuantity() == pklLine.openQuantity){
                    pickCount++;
                }
            }
        }
        if(pickCount == currentLines.size()){
            v.docHeaderLayout.setBackgroundResource(R.color.green);
            line.baseLine.document.isPicked = true;
        }else{
            if(qtyCount > 0){
                v.docHeaderLayout.setBackgroundResource(R.color.yellow);
            }else {
                v.docHeaderLayout.setBackgroundResource(R.color.transparent);
            }
        }

    }

    @Override
    protected boolean itemMatchesFilter(PklLine line, String filter) {

        // Picked orders are dropped only while the checkbox is checked; otherwise the line's own
        // text match decides.
        if(listHeader.hidePickedCheckBox.isChecked()){
            if(isPicked(line)){
                return false;
            }
        }
        return line.matchesFilter(filter);
    }

    /**
     * True when every line of the document has its quantity equal to its open quantity, including
     * lines where both are 0.
     */
    protected boolean isPicked(PklLine line){
        List<PklLine> currentLines = new ArrayList<>();
        int pickCount = 0;
        for (PklLine pklLine : allLines) {
            if (Objects.equals(pklLine.baseLine.document.docNum, line.baseLine.document.docNum)){
                currentLines.add(pklLine);
                if (pklLine.getQuantity() == pklLine.openQuantity) {
                    pickCount++;
                }
            }
        }
        return (pickCount == currentLines.size());
    }

    @Override
    protected void onItemClick(int position, View view, int j, PklLine line) {
        // The detail screen gets the whole picking list, with "with filter" set and the row's
        // document number under "base doc num".
        startActivity(new IntentEncoder(this, PklLinesActivity.class)
                .put(PKL_DOC, pklDoc)
                .put("with filter", true)
                .put("base doc num", line.baseLine.document.docNum)
                .finish());
    }

    @Override
    protected void onItemLongClick(int position, View view, int j, PklLine line) {
        //ignore
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void refreshFilter() {
        // Uses the text of the filter field, which is hidden here, so in practice the checkbox and
        // itemMatchesFilter decide the result.
        filterItems(views.filterEditText.getText().toString());
    }
}
