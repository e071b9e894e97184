/*
 * Edits the header of a new RdnDoc that is based on an RrrDoc, then hands off to
 * RdnBookedDocActivity. It also shows the due-date and foreign document number fields, which are
 * prefilled when the editor opens.
 */
package de.cyletix.wms.ui.rdn;

import android.view.View;

import de.cyletix.wms.models.rdn.RdnDoc;
import de.cyletix.wms.models.rdn.RdnLine;
import de.cyletix.wms.models.rrr.RrrDoc;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Date;

public class RdnEditDocActivity extends EditDocActivity<RdnDoc, RrrDoc, RdnLine> {
    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        // These fields are set after super.onCreate has run, and they make the due-date row and
        // the foreign doc number input visible.
        views.dueDateLayout.setVisibility(View.VISIBLE);
        // The due date starts as the current date, passed through DF.format.
        views.dueDateEditText.setText(DF.format(new Date()));
        views.foreignDocNumInputLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected RdnDoc createDocument() { return new RdnDoc(); }

    @Override
    protected Class<?> getBookedDocActivityClass() { return RdnBookedDocActivity.class; }
}
