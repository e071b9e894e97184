/*
 * Edits the header of a new RpdDoc whose base document is a PrrDoc. It shows the due date field,
 * prefilled with today's date, and the foreign document number input. RpdBookedDocActivity is the
 * booked-document screen class it supplies.
 */
package de.cyletix.wms.ui.rpd;

import android.view.View;

import de.cyletix.wms.models.prr.PrrDoc;
import de.cyletix.wms.models.rpd.RpdDoc;
import de.cyletix.wms.models.rpd.RpdLine;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Date;

public class RpdEditDocActivity extends EditDocActivity<RpdDoc, PrrDoc, RpdLine> {
    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        views.dueDateLayout.setVisibility(View.VISIBLE);
        // The prefilled date is the current device date, formatted with DF.
        views.dueDateEditText.setText(DF.format(new Date()));

        views.foreignDocNumInputLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected RpdDoc createDocument() {
        return new RpdDoc();
    }

    @Override
    protected Class<?> getBookedDocActivityClass() {
        return RpdBookedDocActivity.class;
    }
}
