/*
 * Stand-in of the WebView's HTML renderer (a browser engine, which Robolectric doesn't have) for
 * the label renderer of the app (print/label/LabelRenderer), as a Robolectric shadow of WebView: a
 * test takes it with @Config(shadows = LabelWebView.class). A page loaded with loadDataWithBaseURL
 * is laid out plainly, one row for each line break or block of its body: the row's text, or the
 * image of a data: URI (the labels' barcodes), at the width that the page's CSS gives (400 px
 * else). The page then reports itself loaded to the WebViewClient, measures to its rows' size and
 * draws them in black on white. Scripts don't run.
 */
package stubs.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.Base64;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class LabelWebView extends ShadowWebView
{
	private static final int ROW_HEIGHT = 20;
	private static final Pattern WIDTH = Pattern.compile("width:\\s*(\\d+)px");
	private static final Pattern IMAGE = Pattern.compile("<img[^>]*src=['\"]data:[^,]*base64,([^'\"]+)['\"][^>]*>");

	@RealObject
	private WebView page;
	private final List<Object> rows = new ArrayList<>();
	private int width = 400;
	private int height;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
	{
		Matcher width = WIDTH.matcher(data);
		if (width.find())
			this.width = Integer.parseInt(width.group(1));
		String lower = data.toLowerCase();
		int start = lower.indexOf("<body");
		int end = lower.indexOf("</body>");
		String body = data.substring(start < 0 ? 0 : data.indexOf('>', start) + 1, end < 0 ? data.length() : end)
				.replaceAll("(?is)<script.*?</script>", "");
		rows.clear();
		height = 0;
		for (String row : body.split("(?i)<br\\s*/?>|</?(p|div|h[1-6]|tr|li)[^>]*>|\n"))
		{
			Matcher image = IMAGE.matcher(row);
			if (image.find())
			{
				byte[] png = Base64.decode(image.group(1), Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
				if (bitmap != null)
				{
					rows.add(bitmap);
					height += bitmap.getHeight();
				}
			}
			String text = Html.fromHtml(row.replaceAll("<[^>]*>", ""), Html.FROM_HTML_MODE_LEGACY).toString().trim();
			if (!text.isEmpty())
			{
				rows.add(text);
				height += ROW_HEIGHT;
			}
		}
		performSuccessfulPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		ReflectionHelpers.callInstanceMethod(page, "setMeasuredDimension",
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
	}

	@Implementation
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		int y = 0;
		for (Object row : rows)
		{
			if (row instanceof Bitmap)
			{
				canvas.drawBitmap((Bitmap) row, 0, y, paint);
				y += ((Bitmap) row).getHeight();
			}
			else
			{
				y += ROW_HEIGHT;
				canvas.drawText((String) row, 0, y - 4, paint);
			}
		}
	}
}
