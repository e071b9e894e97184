/*
 * Lists the PorLines for one item, with the item and the lines passed in through the intent.
 * Returns the lines the user picks as an OK result under RESULT_POR_LINES. When the list has a
 * single line, a tap returns it at once. Otherwise taps check rows in a multi-select action mode,
 * and its action item returns every checked line.
 */
package de.cyletix.wms.ui.pdn;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.List;

public class PdnBaseLinesActivity
        extends ListActivity<ListActivity.State<PorLine>, PorLine, PdnBaseLinesActivity.LineViews> {

    /**
     * Intent key for the Item shown in the header. onCreate reads it without a null check.
     */
    public static final String ITEM = "item";
    /**
     * Has the same string value as RESULT_POR_LINES; this one keys the incoming lines and the
     * other keys the returned ones.
     */
    public static final String POR_LINES = "por lines";

    /**
     * Row view holder, filled in by prepareView for each PorLine.
     */
    static class LineViews extends ViewsDeclarator {
        TextView docNumTextView;
        TextView quantityTextView;
        TextView docDateTextView;
    }

    private static class HeaderViews extends ViewsDeclarator {
        TextView itemCodeTextView;
        TextView itemNameTextView;
    }

    public static final String RESULT_POR_LINES = "por lines";

    @Override
    protected void onCreate(IntentDecoder dec) {
        super.onCreate(dec);

        Item item = dec.getModel(ITEM);
        HeaderViews headerViews = new HeaderViews().init(views.headerFrame);
        headerViews.itemCodeTextView.setText(item.code);
        headerViews.itemNameTextView.setText(item.displayName());

        addItems(dec.getModelList(POR_LINES));

        // Modal multiple choice means that checking a row starts the action mode whose callbacks
        // follow.
        views.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.actions_por_lines, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any action item returns the checked lines, because the clicked item is never examined.
        finishWithPorLines(getCheckedItems());
        return true;
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_pdn_por_lines;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_pdn_por_lines;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_pdn_por_line;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, PorLine> listItemView) {
        LineViews views = listItemView.views;
        PorLine porLine = listItemView.item;

        views.docNumTextView.setText(porLine.document.docNum);
        // Shows the open quantity against the line quantity, with the line's unit name.
        views.quantityTextView.setText(NF.format(porLine.openQuantity, porLine.quantity, porLine.getUnitName()));
        views.docDateTextView.setText(DF.format(porLine.document.dueDate));
    }

    @Override
    protected void onItemClick(int position, View view, int index, PorLine selectedItem) {
        // With only one line there is nothing to choose between, so the tap returns it directly.
        if (getItems().size() == 1) {
            finishWithPorLine(selectedItem);
        } else {
            // Checking the row starts or extends the multi-select action mode instead of
            // finishing.
            views.listView.setItemChecked(position, true);
        }
    }

    private void finishWithPorLine(PorLine porLine) {
        // Wraps the single line so both ways of finishing share finishWithPorLines.
        List<PorLine> porLines = new ArrayList<>(1);
        porLines.add(porLine);
        finishWithPorLines(porLines);
    }

    private void finishWithPorLines(List<PorLine> porLines) {
        setResult(Activity.RESULT_OK, new IntentEncoder().put(RESULT_POR_LINES, porLines).finish());
        finish();
    }

}
