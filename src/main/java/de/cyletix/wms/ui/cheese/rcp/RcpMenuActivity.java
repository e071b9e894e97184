/*
 * Entry menu for RCP work, with buttons to the recipes and history screens and a repeat button
 * that resends the last sent RCP document. Each resume checks external storage for a draft; if one
 * exists, it reopens RcpLinesActivity with the draft's base document and lines, so unfinished work
 * is picked up before the menu is used. While a repeat send runs, all three buttons are disabled
 * and the progress bar is shown. Both success and failure restore them through
 * endCommitProgressDisplay.
 */
package de.cyletix.wms.ui.cheese.rcp;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.cheese.rcp.LastSentRcpData;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.cheese.rcp.RcpDraft;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Date;

public class RcpMenuActivity extends BaseActivity<BaseActivity.State> {

	private static class Views extends ViewsDeclarator {
		Button recipesButton;
		Button historyButton;
		Button repeatButton;
		ProgressBar repeatProgressBar;
	}

	private Views views;

	@Override
	protected void onCreate(IntentDecoder intent) {
		super.onCreate(intent);

		setContentView(R.layout.activity_rcp_menu);
		setAllEditTexts();

		views = new Views().init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// RcpLinesActivity writes drafts in saveDraft; they are removed on back navigation there
		// or after a successful send from RcpEditDocActivity.
		RcpDraft draft = ExternalStorage.get().loadRcpDraft();
		if (draft != null) {
			// send the user back to lines
			Intent intent = new IntentEncoder(this, RcpLinesActivity.class) //
					.put("base doc", draft.baseDoc) //
					.put("saved lines", draft.lines) //
					.finish();
			startActivity(intent);
		}
	}

	public void onClickRecipesButton(View v) {
		Intent intent = new Intent(this, RcpRecipesActivity.class);
		startActivity(intent);
	}

	public void onClickHistoryButton(View v) {
		Intent intent = new Intent(this, RcpHistoryActivity.class);
		startActivity(intent);
	}

	public void onClickRepeatButton(View v) {
		// The stored data is what RcpEditDocActivity saved after its last successful send.
		LastSentRcpData lastRcpData = ExternalStorage.get().loadLastSentRcpData();
		if (lastRcpData == null) {
			Alert.show(this, R.string.rcp_recipes_alert_no_last_data);
		} else {
			startCommitProgressDisplay();
			RcpDoc rcpDoc = lastRcpData.rcpDoc;
			// The loaded document gets the current time before sending, while the saved lines are
			// sent unchanged.
			rcpDoc.time = new Date();

			B1IO.out().createDocument(rcpDoc, lastRcpData.rcpLines, //
					() -> {
						endCommitProgressDisplay(null);
						Toast.showShort(this, R.string.alert_transfer_done);
					} , //
					this::endCommitProgressDisplay);
		}
	}

	private void startCommitProgressDisplay() {
		setTransactionInProgress(true);
		views.recipesButton.setEnabled(false);
		views.historyButton.setEnabled(false);
		views.repeatButton.setEnabled(false);
		views.repeatProgressBar.setVisibility(View.VISIBLE);
	}

	private void endCommitProgressDisplay(Exception e) {
		setTransactionInProgress(false);
		views.recipesButton.setEnabled(true);
		views.historyButton.setEnabled(true);
		views.repeatButton.setEnabled(true);
		views.repeatProgressBar.setVisibility(View.GONE);
		// The exception goes to reportException on both paths; the success path passes null.
		reportException(e);
	}

}
