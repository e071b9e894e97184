/*
 * Shows one serial record from the intent in editable fields and saves the edited values through
 * B1IO.out().changeSerialNumber. The film width, length and height fields are shown and sent only
 * under the FILM profile; other profiles send null for them. A progress bar runs while saving, and
 * a successful save ends in an alert whose callback closes the screen.
 */
package de.cyletix.wms.ui.itm;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;

public class SerialDetailsActivity extends BaseActivity<BaseActivity.State> {

    // Intent extras
    public static final String SERIAL = "serial";

    // Views
    private Views views;

    // Model objects
    private Serial serial;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        setContentView(R.layout.activity_serial_details);
        this.views = new Views().init(this);
        this.setAllEditTexts(views.getEditTexts());

        // Setup the serial number
        this.serial = decoder.getModel(SERIAL);
        // The intent must carry a serial, since its fields are read here straight away.
        this.views.serialIdTextView.setText(getString(R.string.serial_details_text_serial_id, this.serial.id));
        this.views.serialNumberEditText.setText(this.serial.serialNumber);
        this.views.manufacturerNumberEditText.setText(this.serial.manufacturerNumber);
        this.views.lotNumberEditText.setText(this.serial.lotNumber);
        this.views.detailsEditText.setText(this.serial.details);

        // Only the FILM profile makes the film fields visible and fills them.
        if (Profile.prof == Profile.FILM) {
            this.views.filmWidthInputLayout.setVisibility(View.VISIBLE);
            this.views.filmLengthInputLayout.setVisibility(View.VISIBLE);
            this.views.filmHeightInputLayout.setVisibility(View.VISIBLE);
            this.views.filmWidthEditText.setText(this.serial.filmWidth);
            this.views.filmLengthEditText.setText(this.serial.filmLength);
            this.views.filmHeightEditText.setText(this.serial.filmHeight);
        }
    }

    /**
     * All text fields are sent as strings, so a cleared field is saved as an empty string rather
     * than null. The film values stay null unless the profile is FILM.
     */
    public void onClickSaveButton(View view) {
        String filmWidth = null;
        String filmLength = null;
        String filmHeight = null;
        if (Profile.prof == Profile.FILM) {
            filmWidth = this.views.filmWidthEditText.getText().toString();
            filmLength = this.views.filmLengthEditText.getText().toString();
            filmHeight = this.views.filmHeightEditText.getText().toString();
        }

        try {
            this.views.saveProgressBar.setVisibility(View.VISIBLE);
            // On success the callback hides the progress bar and shows the done alert, passing
            // finish as its callback. On error it hides the bar and passes the error to
            // reportException.
            B1IO.out().changeSerialNumber(
                this.serial.id,
                this.views.serialNumberEditText.getText().toString(),
                this.views.manufacturerNumberEditText.getText().toString(),
                this.views.lotNumberEditText.getText().toString(),
                this.views.detailsEditText.getText().toString(),
                filmWidth, filmLength, filmHeight,
                () -> {
                    this.views.saveProgressBar.setVisibility(View.GONE);
                    Alert.show(this, R.string.alert_transfer_done, this::finish);
                },
                e -> {
                    this.views.saveProgressBar.setVisibility(View.GONE);
                    reportException(e);
                }
            );
        } catch (UnsupportedOperationException ex) {
            // changeSerialNumber threw at call time, before either callback could run, so the
            // progress bar shown above is hidden here.
            this.views.saveProgressBar.setVisibility(View.GONE);
            Alert.show(this, R.string.error_unsupported_operation);
        }
    }

    private static class Views extends ViewsDeclarator {
        private TextView serialIdTextView;
        private EditText serialNumberEditText;
        private EditText manufacturerNumberEditText;
        private EditText lotNumberEditText;
        private EditText detailsEditText;
        private EditText filmWidthEditText;
        private EditText filmLengthEditText;
        private EditText filmHeightEditText;
        private TextInputLayout filmWidthInputLayout;
        private TextInputLayout filmLengthInputLayout;
        private TextInputLayout filmHeightInputLayout;
        private ProgressBar saveProgressBar;
    }
}
