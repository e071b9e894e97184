/*
 * Step screen that lists the step's PPC lines, leaving out lines with no item. It reuses the
 * generic lines list, hides its filter bar and reports each line's own quantity.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.View;

import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class PpcAllItemsActivity extends LinesActivity<
        ListActivity.State<PpcLine>, PpcDoc, PpcLine, LinesActivity.LineViews
        > implements PpcExecutionStep {

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        // The filter bar is hidden because the list is fixed to the lines passed in.
        views.filterLayout.setVisibility(View.GONE);

        // The lines come from the StepData model stored in the intent under PPC_STEP_DATA.
        StepData stepData = decoder.getModel(PPC_STEP_DATA);
        // Filter out lines without an item:
        List<PpcLine> lines = Fn.filter(stepData.lines, line -> line.item != null);
        addItems(lines);
    }

    @Override
    protected String getDocNumText(Document doc) { throw new UnsupportedOperationException(); }

    @Override
    protected String getBaseDocNumText(Document doc) { throw new UnsupportedOperationException(); }

    @Override
    protected double getLineQuantity(PpcLine line) { return line.quantity; }

}
