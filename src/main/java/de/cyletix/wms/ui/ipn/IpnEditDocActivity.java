/*
 * Receipt editor used before commit. It shows the close-base-document checkbox unless options
 * forbid it, relabels the comments hint for HEC, asks for confirmation before committing with
 * closing, and turns off price lists. IpnBookedDocActivity shows the booked result.
 */
package de.cyletix.wms.ui.ipn;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.ign.IgnEditDocActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.intents.IntentDecoder;

@SuppressWarnings("WeakerAccess")
public class IpnEditDocActivity extends IgnEditDocActivity {

	@Override
	protected void onCreate(IntentDecoder in) {
		super.onCreate(in);

		// When ipnCannotCloseWorDoc is set, this code does not change the checkbox's visibility.
		if (!Options.opts.ipnCannotCloseWorDoc)
			views.closeBaseDocCheckBox.setVisibility(View.VISIBLE);

		if (Profile.prof == Profile.HEC)
			views.commentsInputLayout.setHint("Printer-ID");
	}

	@Override
	protected Class<?> getBookedDocActivityClass() {
		return IpnBookedDocActivity.class;
	}

	@Override
	public void onClickCommitButton(View v) {
		if (views.closeBaseDocCheckBox.isChecked()) {
			// The flag is copied into every line, and the commit runs, only inside the prompt's
			// callback. When the box is unchecked, the lines' closeBaseDoc values are left as they
			// are.
			Alert.prompt(this, R.string.ipn_edit_doc_prompt_close, () -> {
				for (IgnLine line : lines)
					line.closeBaseDoc = views.closeBaseDocCheckBox.isChecked();
				super.onClickCommitButton(v);
			});
		} else
			super.onClickCommitButton(v);
	}

	@Override
	protected boolean supportsPriceList() {
		return false;
	}
}
