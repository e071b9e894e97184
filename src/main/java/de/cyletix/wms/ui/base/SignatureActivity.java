/*
 * Screen for capturing a signature on a SignView, with Clear and OK buttons. OK writes the drawing
 * to a temp PNG, wraps it as an ImageAttachment named after the current time, and returns it to
 * the caller under SIGNATURE with RESULT_OK. If writing fails, the exception is reported and the
 * activity stays open, with no result set.
 */
package de.cyletix.wms.ui.base;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.ImageAttachment;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SignatureActivity extends BaseActivity<BaseActivity.State> {
    private static class Views extends ViewsDeclarator {
        private SignView signView;
        private Button clearButton;
        private Button okButton;
    }

    private Views views;

    /**
     * Key under which the caller finds the ImageAttachment in the result intent.
     */
    public static final String SIGNATURE = "signature";

    @Override
    protected void onCreate(final IntentDecoder intents) {
        super.onCreate(intents);

        setContentView(R.layout.activity_signature);

        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());
        views.clearButton.setOnClickListener(this::onClickClearButton);
        views.okButton.setOnClickListener(this::onClickOkButton);
    }

    public void onClickOkButton(final View button) {
        try {
            final File signatureFile = views.signView.saveSignature();
            final ImageAttachment image = new ImageAttachment(signatureFile, createImageName());
            final Intent data = new IntentEncoder()
                    .put(SIGNATURE, image)
                    .finish();
            setResult(RESULT_OK, data);
            finish();
        } catch (final IOException e) {
            reportException(e);
        }
    }

    public void onClickClearButton(final View button) {
        views.signView.clearSignature();
    }

    private String createImageName() {
        // Locale.ROOT keeps the year-month-day-hhmmss stamp independent of the device's locale
        // settings.
        return "Signature-" +
                new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.ROOT).format(new Date()) +
                ".png";
    }
}
