/*
 * Edits the header of a new Prq document. It creates an empty PrqDoc, shows the required-date
 * field filled with today's date as formatted by DF, and opens PrqBookedDocActivity for the booked
 * result.
 */
package de.cyletix.wms.ui.prq;

import android.view.View;

import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.prq.PrqDoc;
import de.cyletix.wms.models.prq.PrqLine;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Date;

public class PrqEditDocActivity extends EditDocActivity<PrqDoc, Document, PrqLine> {

	@Override
	protected void onCreate(IntentDecoder intent) {
		super.onCreate(intent);

		// Runs after super.onCreate so the views already exist.
		views.requiredDateLayout.setVisibility(View.VISIBLE);
		views.requiredDateEditText.setText(DF.format(new Date()));
	}

	@Override
	protected PrqDoc createDocument() {
		return new PrqDoc();
	}

	@Override
	protected Class<?> getBookedDocActivityClass() {
		return PrqBookedDocActivity.class;
	}
}
