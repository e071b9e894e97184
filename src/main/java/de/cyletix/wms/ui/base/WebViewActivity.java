package de.cyletix.wms.ui.base;

import android.webkit.WebView;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;

/**
 * Shows the page or file (a file: URI) given in the "url" extra.
 */
public class WebViewActivity
extends BaseActivity<BaseActivity.State>
{
	@Override
	protected void onCreate(IntentDecoder intentDecoder)
	{
		super.onCreate(intentDecoder);
		setContentView(R.layout.activity_web_view);
		Views views = new Views().init(this);
		setAllEditTexts();

		// File access is off by default from API 30 on, and attachments are local files.
		views.webView.getSettings().setAllowFileAccess(true);
		views.webView.loadUrl(intentDecoder.getString("url"));
	}

	private static class Views
	extends ViewsDeclarator
	{
		WebView webView;
	}
}
