/*
 * Shows the raw impressum resource as text. If reading it throws an IOException, the error is
 * logged and a fallback string is shown instead.
 */
package de.cyletix.wms.ui.base;

import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.io.IOException;
import java.io.InputStream;

public class ImpressumActivity
extends BaseActivity<BaseActivity.State>
{
	@Override
	protected void onCreate(IntentDecoder intentDecoder)
	{
		super.onCreate(intentDecoder);
		setContentView(R.layout.activity_impressum);
		Views views = new Views().init(this);
		setAllEditTexts(views.getEditTexts());

		try
		{
			InputStream inputStream = getResources().openRawResource(R.raw.impressum);
			// drainStream reads the whole resource into one string for the text view.
			views.impressumTextView.setText(Util.drainStream(inputStream));
		}
		catch(IOException exception)
		{
			Util.error(exception);
			views.impressumTextView.setText(R.string.impressum_text_error);
		}
	}

	@Override
	protected boolean showActionBarLogo()
	{
		// This screen shows the action bar logo.
		return true;
	}

	private static class Views
	extends ViewsDeclarator
	{
		TextView impressumTextView;
	}
}
