/*
 * Shows a production order's lines without actions: both buttons are hidden, the header names the
 * product, and the lines are fetched asynchronously and appended when they arrive. Item lines are
 * drawn by the generic line list, while text and resource lines go through UiUtil after each row
 * is reset.
 */
package de.cyletix.wms.ui.wor;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.intents.IntentDecoder;

public class WorLinesActivity
extends LinesActivity<ListActivity.State<WorLine>, WorDoc, WorLine, LinesActivity.LineViews> {

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        views.topButton.setVisibility(View.GONE);
        views.bottomButton.setVisibility(View.GONE);

        // The product text is set only when the order has an item; otherwise the header view is
        // left as the base class prepared it.
        WorDoc bd = (WorDoc) baseDoc;
        if (bd.item != null) {
            header.productTextView.setText(getString(
                    R.string.ipe_lines_text_product, bd.item.code, bd.item.name));
        }

        // The progress display is ended in both the success and the failure callback, so a failed
        // fetch also clears it.
        startFetchProgressDisplay();
        B1IO.in().getWorLines(bd.docId, false,
                lines -> {
                    endFetchProgressDisplay();
                    addItems(lines);
                },
                this::endFetchProgressDisplay);
    }

    @Override
    protected String getDocNumText(Document document) {
        // The document and its base document both use the same "PO" prefix before the number.
        return "PO " + document.docNum;
    }

    @Override
    protected String getBaseDocNumText(Document document) {
        return "PO " + document.docNum;
    }

    @Override
    protected double getLineQuantity(WorLine line) {
        // The quantity the base list shows for each line is its unreleased quantity.
        return line.unreleasedQuantity;
    }

    @Override
    protected void prepareView(ListItemView<LinesActivity.LineViews, WorLine> liv) {
        LinesActivity.LineViews views = liv.views;
        WorLine item = liv.item;

        // Resetting first stops a reused row from keeping the gray background or hidden views left
        // by an earlier text line.
        UiUtil.resetLineView(liv, views);

        if (item.isItemLine()) {
            super.prepareView(liv);
        } else {
            UiUtil.prepareNonItemLineView(liv, views, item);
        }
    }
}
