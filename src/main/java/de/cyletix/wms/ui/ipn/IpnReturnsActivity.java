/*
 * Lists the lines of one WorDoc so the user can pick a single line to return to the calling
 * screen. onCreate reads the document from the intent, and onFirstCreate asks B1IO for its lines.
 * handleWorLines keeps only the lines that can be returned and either fills the list or closes the
 * screen with an alert. A tap puts the chosen line into the activity result under RESULT_LINE and
 * finishes.
 */
package de.cyletix.wms.ui.ipn;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

public class IpnReturnsActivity extends ListActivity<ListActivity.State<WorLine>, WorLine, IpnReturnsActivity.LineViews> {

    public static final String RESULT_LINE = "line";

    static class LineViews extends ViewsDeclarator {

        TextView itemCodeTextView;
        TextView itemNameTextView;
        TextView quantityTextView;
    }

    private WorDoc worDoc;

    public static final String WOR_DOC = "wor doc";


    @Override
    protected void onCreate(IntentDecoder intent) {
        super.onCreate(intent);
        // onFirstCreate reads worDoc.docId, so a model must be present under WOR_DOC.
        worDoc = intent.getModel(WOR_DOC);
    }


    @Override
    protected void onFirstCreate(IntentDecoder intent) {
        super.onFirstCreate(intent);
        // On success the lines arrive in handleWorLines. Failures go to reportException and leave
        // the list empty.
        B1IO.in().getWorLines(worDoc.docId, true,
            this::handleWorLines,
            this::reportException);
    }


    private void handleWorLines(List<WorLine> lines) {
        // Lines without an item are dropped because prepareView reads line.item.code. Lines with a
        // zero or negative issued quantity have nothing to return. For example, issued quantities
        // 3, 0 and -1 keep only the first line.
        List<WorLine> filteredLines = Fn.filter(lines,
            l -> l.item != null && l.issuedQuantity > 0d);
        if (filteredLines.isEmpty()) {
            // finish is passed as the alert's callback, so an empty result closes the screen
            // rather than leaving an empty list open.
            Alert.show(this, R.string.ipn_returns_alert_no_items, this::finish);
        } else {
            addItems(filteredLines);
        }
    }


    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_ipn_returns;
    }


    @Override
    protected int listItemLayout() {
        return R.layout.list_item_line;
    }


    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }


    @Override
    protected void prepareView(ListItemView<LineViews, WorLine> v) {
        LineViews views = v.views;
        WorLine line = v.item;

        views.itemCodeTextView.setText(line.item.code);
        views.itemNameTextView.setText(line.itemDisplayName());
        views.quantityTextView.setText(NF.format(line.issuedQuantity));
    }


    @Override
    protected void onItemClick(int position, final View view, int id,
        final WorLine line) {
        // The whole WorLine goes back to the caller, which reads it with the RESULT_LINE key.
        IntentEncoder result = new IntentEncoder().put(RESULT_LINE, line);
        setResult(Activity.RESULT_OK, result.finish());
        finish();
    }


    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }
}

/* vim: set expandtab: */
