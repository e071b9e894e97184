/*
 * Edit screen shown before an RCP document is sent. It builds the RcpDoc from the IttDoc passed in
 * the intent under ITT_DOC, prefills the current date and time, and requires a valid time of day.
 * After a successful send it stores the document and its lines so they can be repeated later,
 * deletes the draft and returns to the RCP menu.
 */
package de.cyletix.wms.ui.cheese.rcp;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import de.cyletix.wms.R;
import de.cyletix.wms.models.cheese.rcp.LastSentRcpData;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.cheese.rcp.RcpLine;
import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Date;

public class RcpEditDocActivity extends EditDocActivity<RcpDoc, IttDoc, RcpLine> {

	// intent parameter names
	public static final String ITT_DOC = "itt doc";

	@Override
	protected void onCreate(IntentDecoder intent) {
		super.onCreate(intent);

		// The time input is shown and comments are hidden; date and time both start at the moment
		// the screen opens.
		views.timeInputLayout.setVisibility(View.VISIBLE);
		views.dateEditText.setText(DF.format(new Date()));
		views.timeEditText.setText(DF.formatTime(new Date()));
		views.commentsInputLayout.setVisibility(View.GONE);
	}

	@Override
	protected EditText firstActiveEditText() {
		return views.timeEditText;
	}

	@Override
	protected RcpDoc createDocument() {
		return new RcpDoc((IttDoc) intentDecoder().getModel(ITT_DOC));
	}

	@Override
	protected Class<?> getBookedDocActivityClass() {
		return RcpBookedDocActivity.class;
	}

	@Override
	protected boolean fillDocumentFields(RcpDoc doc) {
		// The base checks run first; if they fail, the time is not parsed and false is passed
		// straight back.
		if (!super.fillDocumentFields(doc)) {
			return false;
		}

		Date time = DF.parseTime(views.timeEditText);
		// A null from DF.parseTime means the text could not be read as a time, so the alert is
		// shown and false reports that the fields are not filled.
		if (time == null) {
			Alert.show(this, R.string.error_input_time_of_day);
			return false;
		}
		doc.time = time;

		return true;
	}

	@Override
	protected void handleSuccess(boolean shouldPrint) {
		// The ArrayList constructor copies lines, so the saved snapshot does not share the
		// activity's list.
		LastSentRcpData rcpData = new LastSentRcpData(state.document, new ArrayList<>(lines));
		ExternalStorage.get().saveLastSentRcpData(rcpData);
		// Deleting the draft stops RcpMenuActivity.onResume from reopening the lines screen.
		ExternalStorage.get().deleteRcpDraft();

		Intent intent = new Intent(this, RcpMenuActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities stacked above an existing
		// RcpMenuActivity, so pressing back does not return to the edit or lines screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
