/*
 * Shows the open lines of one RdrDoc as a read-only list. The hosting intent supplies the
 * document, and its lines are loaded asynchronously from B1IO by docId. The quantity displayed for
 * each line is its unreleased quantity, and lines where that is zero are greyed out. Both action
 * buttons are hidden, and the base document number text is not supported here.
 */
package de.cyletix.wms.ui.rdr;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.intents.IntentDecoder;

public class RdrLinesActivity extends LinesActivity<ListActivity.State<RdrLine>, RdrDoc, RdrLine, LinesActivity.LineViews> {
    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        // Both buttons are hidden once the base setup has run, so this screen offers no line
        // actions.
        views.topButton.setVisibility(View.GONE);
        views.bottomButton.setVisibility(View.GONE);

        // The intent must carry the RdrDoc under the key "document"; its docId selects which lines
        // are fetched.
        RdrDoc model = decoder.getModel("document");

        // The progress display is started before the asynchronous fetch, and both the success and
        // error callbacks end it.
        startFetchProgressDisplay();
        B1IO.in().getRdrOpenLines(model.docId, list -> {
            // Progress ends before the items are added, and on failure the exception is handed to
            // endFetchProgressDisplay.
            endFetchProgressDisplay();
            addItems(list);
        }, e -> endFetchProgressDisplay(e));

    }

    @Override
    protected String getDocNumText(Document document) {
        return getString(R.string.rdr_text_doc_num, document.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document document) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int getDueDateStringRef(Document document) {
        return R.string.lines_text_delivery_date;
    }

    @Override
    protected int getDueDateStringRef(Line<?> line) {
        return R.string.lines_text_delivery_date;
    }

    @Override
    protected double getLineQuantity(RdrLine line) {
        return line.unreleasedQuantity;
    }

    @Override
    protected void prepareView(ListItemView<LineViews, RdrLine> view) {
        super.prepareView(view);

        LineViews views = view.views;
        if (view.item.unreleasedQuantity == 0) {
            views.quantityTextView.setVisibility(View.GONE);
            view.setBackgroundResource(R.color.gray);
        }
    }
}
