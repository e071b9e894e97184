/*
 * Renders label HTML off-screen in a WebView and signals when it is ready to print, either as an
 * Android print document or as a bitmap scaled for a ZPL printer. A template containing
 * @useJavaScript@ runs with JavaScript and a cobiwms bridge. Its script reads placeholder values
 * through get, asks the user for text through prompt, and must call print itself. Without that
 * marker the page counts as ready once loading finishes. The 8-second timeout, JavaScript errors
 * and readiness all gate on the same timeout handle, so only the first of them reaches its
 * callback.
 */
package de.cyletix.wms.print.label;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.util.Locale;

class LabelRenderer {
    /**
     * Base URL so that relative paths in a template, such as images or scripts, resolve inside the
     * app's labels asset folder.
     */
    private static final String LabelsBaseUrl = "file:///android_asset/labels/";
    private final WebView webView;
    private final String html;
    private final Replacer replacer;
    private final InputHelper inputHelper;

    private Runnable onPrintReady;
    private Runnable onTimeout;
    private ExceptionHandler onJsException;

    private AsyncHandle<Void> timeoutAsyncHandle;

    LabelRenderer(final BaseActivity<?> context, final String html, final Replacer replacer, final InputHelper inputHelper) {
        this.html = html;
        this.replacer = replacer;
        this.inputHelper = inputHelper;
        Logger.debug("HTML to render: " + html);

        // Must run before a WebView is created so that draw later captures the whole page and not
        // only a visible part; getBitmap depends on this.
        WebView.enableSlowWholeDocumentDraw();
        webView = new WebView(context);
        webView.setWebChromeClient(new WebChromeClient());

        if (html.contains("@useJavaScript@")) {
            //noinspection SetJavaScriptEnabled
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new WebViewJsInterface(webView), "cobiwms");
        } else {
            // Only the non-JavaScript path watches page loading; a JavaScript template that never
            // calls print ends in the timeout.
            webView.setWebViewClient(new WebViewNonJsClient());
        }
    }

    /**
     * Setters must be called first, since the timeout callback is handed over here and a later
     * setOnTimeout has no effect on it.
     */
    void startRender() {
        timeoutAsyncHandle = Async.runOnMainLoop(8000L, onTimeout);
        webView.layout(0, 0, 1, 1);
        webView.loadDataWithBaseURL(LabelsBaseUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Reached from the script's print call or from page completion. tryCancel lets only the first
     * readiness signal through, and none once the timeout or an error has claimed the handle.
     */
    private void printReady() {
        if (timeoutAsyncHandle.tryCancel()) {
            // Short delay before printing
            Async.runOnMainLoop(500L, onPrintReady);
        }
    }

    PrintDocumentAdapter getPrintDocumentAdapter(final String jobName) {
        return webView.createPrintDocumentAdapter(jobName);
    }

    /**
     * Measuring with UNSPECIFIED yields the page's full content size instead of a viewport; a zero
     * size fails, and LabelPrinter reports that failure. With landscapeOrientation the image is
     * turned 90 degrees before scaling, so width and height swap.
     */
    Bitmap getBitmap(final float deviceDpi) throws Exception {
        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int width = webView.getMeasuredWidth();
        final int height = webView.getMeasuredHeight();
        if (width == 0 || height == 0)
            throw new Exception("WebView returned zero width/height.");
        final var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final var canvas = new Canvas(bitmap);
        webView.draw(canvas);
        return scaleBitmap(PrintSettings.get().landscapeOrientation ? rotateBitmap(bitmap) : bitmap, deviceDpi);
    }

    private static Bitmap rotateBitmap(final Bitmap bitmap) {
        final var matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Factor is printer dpi (203 when the setting is 0) divided by density*96, and the width is
     * rounded up to a multiple of 8. Example: density 2.0, setting 0, width 300 gives factor
     * 203/192, about 1.057, so 317 dots, then (317+7)/8*8 = 320.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, final float deviceDpi) {
        final var zplDpi = PrintSettings.get().zplDpi;
        final var scalingFactor = (zplDpi == 0.0 ? 203.0 : zplDpi) / (deviceDpi * 96.0F);
        final var scaledWidth = (int) (Math.round(scalingFactor * bitmap.getWidth()) + 7) / 8 * 8;
        final var scaledHeight = (int) Math.round(scalingFactor * bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    void setOnJsException(final ExceptionHandler onJsException) {
        this.onJsException = onJsException;
    }

    void setOnPrintReady(final Runnable onPrintReady) {
        this.onPrintReady = onPrintReady;
    }

    void setOnTimeout(final Runnable onTimeout) {
        this.onTimeout = onTimeout;
    }

    private class WebViewJsInterface {
        private final WebView webView;

        private WebViewJsInterface(final WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public String get(final String key) {
            try {
                final var placeholder = "@" + key +"@";
                final var replaced = replacer.apply(placeholder);
                return placeholder.equals(replaced) ? "" : replaced;
            } catch (final Exception e) {
                // Cancel the timeout such that the error is not reported a second time
                if (timeoutAsyncHandle.tryCancel())
                    Async.runOnMainLoop(() -> onJsException.run(e));
                return "";
            }
        }

        /**
         * Bridge calls arrive off the main thread, so the dialog is posted to the main loop. The
         * answer goes back by calling the named script function with a string literal. Backslashes
         * are escaped before quotes so the added quote escapes are not doubled: input a"b becomes
         * callback("a\"b").
         */
        @JavascriptInterface
        public void prompt(final String hint, final String callback) {
            Async.runOnMainLoop(() -> inputHelper.promptForInput(hint, input -> {
                final var jsString = input.replace("\\", "\\\\").replace("\"", "\\\"");
                webView.evaluateJavascript(callback + "(\"" + jsString + "\")", null);
            }));
        }

        @JavascriptInterface
        public void print() {
            printReady();
        }
    }

    /**
     * Logs every console message under the error label, not only errors. Only ERROR-level messages
     * end the render, and returning true marks each message as handled.
     */
    private class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
            final var msg = String.format(Locale.ROOT, "JavaScript Error: %s (Line Number: %d)",
                    consoleMessage.message(), consoleMessage.lineNumber());
            Logger.debug(msg);
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                    && timeoutAsyncHandle.tryCancel())
                Async.runOnMainLoop(() -> onJsException.run(new Exception(msg)));
            return true;
        }
    }

    /**
     * Used only without JavaScript, where page load completion is the readiness signal.
     */
    private class WebViewNonJsClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            printReady();
        }
    }
}
