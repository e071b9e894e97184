/*
 * Shows and edits the app's print settings on one form. The form covers the print method, ZPL
 * printer options, an API address and token, and twelve parallel groups of mode, layout ID, print
 * definition and free text. onCreate inflates the layout, binds the widgets into Views, gives the
 * twelve mode spinners the same three choices, and copies the shared PrintSettings from
 * Settings.get() into the widgets through readSettings. handleRawTextBarcode also feeds
 * readSettings, with a PrintSettings decoded from scanned JSON, so a scan only pre-fills the form.
 * onClickSaveButton is the one path back: it writes every widget onto the shared object, persists
 * it with Settings.get().save() and closes the screen.
 */
package de.cyletix.wms.ui.base;

import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.cyletix.wms.R;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.json.Json;

import java.util.Arrays;
import java.util.List;

/**
 * Activity for the print settings form; it uses the plain BaseActivity.State and keeps no state of
 * its own beyond the bound widgets.
 */
public class PrintSettingsActivity extends BaseActivity<BaseActivity.State> {

    /**
     * Bound once in onCreate and used by every other method, so readSettings and onClickSaveButton
     * depend on onCreate having run first.
     */
    private Views views;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        setContentView(R.layout.activity_print_settings);
        // Widgets are bound only after setContentView, so the layout they come from already
        // exists.
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        // One shared list of choices for all twelve spinners; readSettings later selects stored
        // modes in these spinners, so they are filled before it runs.
        List<String> printModes = Arrays.asList("Print", "PDF", "Email");
        views.ignPrintModeSpinner.setItems(printModes);
        views.igePrintModeSpinner.setItems(printModes);
        views.wtrPrintModeSpinner.setItems(printModes);
        views.pdnPrintModeSpinner.setItems(printModes);
        views.dlnPrintModeSpinner.setItems(printModes);
        views.rpdPrintModeSpinner.setItems(printModes);
        views.rdnPrintModeSpinner.setItems(printModes);
        views.ipePrintModeSpinner.setItems(printModes);
        views.ipnPrintModeSpinner.setItems(printModes);
        views.prqPrintModeSpinner.setItems(printModes);
        views.porPrintModeSpinner.setItems(printModes);
        views.wtqPrintModeSpinner.setItems(printModes);

        // The live settings object from Settings.get(); readSettings only reads it, while
        // onClickSaveButton writes back into the same object.
        final PrintSettings settings = Settings.get().printSettings;
        readSettings(settings);
    }

    /**
     * Copies a PrintSettings into the widgets without storing anything. Most values are written
     * only when present, so a null or zero value leaves the widget's current content as it is
     * instead of clearing it, and a partial settings object overlays the form rather than wiping
     * it.
     */
    private void readSettings(PrintSettings settings) {
        // Checks the matching radio button; any other method value leaves the group's current
        // choice unchanged.
        if (settings.method == PrintSettings.Method.PrintService) {
            views.methodPrintServiceButton.setChecked(true);
        } else if (settings.method == PrintSettings.Method.Zpl) {
            views.methodZplButton.setChecked(true);
        }

        if (settings.zplHosts != null) {
            // Hosts are shown one per line, the separator onClickSaveButton splits on, so a stored
            // list of a and b becomes the two-line text a, newline, b and splits back to the same
            // two entries.
            views.zplHostsEditText.setText(Str.join("\n", settings.zplHosts));
        }
        // Zero counts as unset, so a stored 0 leaves the field untouched; the send buffer below
        // follows the same rule.
        if (settings.zplDpi != 0) {
            views.zplDpiEditText.setText(NF.format(settings.zplDpi));
        }
        if (settings.zplTcpSendBuffer != 0) {
            views.zplTcpSendBufferEditText.setText(NF.format(settings.zplTcpSendBuffer));
        }
        // Booleans have no unset value here, so both checkboxes are always overwritten, including
        // by a scanned settings object.
        views.zplIgnoreSizeLimitCheckBox.setChecked(settings.zplIgnoreSizeLimit);
        views.landscapeOrientationCheckBox.setChecked(settings.landscapeOrientation);

        // Only null is skipped; an empty string is still written and clears the field.
        if (settings.docPrintApiAddress != null) {
            views.apiAddressEditText.setText(settings.docPrintApiAddress);
        }
        if (settings.docPrintAuthToken != null) {
            views.apiAuthEditText.setText(settings.docPrintAuthToken);
        }

        // Each group of four is keyed on its layout ID: when that is null, its mode, print
        // definition and free text are skipped too, even if they are set. onClickSaveButton always
        // stores a trimmed string here, never null, so groups saved through this screen pass the
        // check, including those with an empty ID.
        if (settings.ignLayoutId != null) {
            views.ignPrintModeSpinner.setSelectedItem(settings.ignPrintMode);
            views.ignLayoutIdEditText.setText(settings.ignLayoutId);
            views.ignPrintDefEditText.setText(settings.ignPrintDef);
            views.ignFreeTextEditText.setText(settings.ignFreeText);
        }
        if (settings.igeLayoutId != null) {
            views.igePrintModeSpinner.setSelectedItem(settings.igePrintMode);
            views.igeLayoutIdEditText.setText(settings.igeLayoutId);
            views.igePrintDefEditText.setText(settings.igePrintDef);
            views.igeFreeTextEditText.setText(settings.igeFreeText);
        }
        if (settings.wtrLayoutId != null) {
            views.wtrPrintModeSpinner.setSelectedItem(settings.wtrPrintMode);
            views.wtrLayoutIdEditText.setText(settings.wtrLayoutId);
            views.wtrPrintDefEditText.setText(settings.wtrPrintDef);
            views.wtrFreeTextEditText.setText(settings.wtrFreeText);
        }
        if (settings.pdnLayoutId != null) {
            views.pdnPrintModeSpinner.setSelectedItem(settings.pdnPrintMode);
            views.pdnLayoutIdEditText.setText(settings.pdnLayoutId);
            views.pdnPrintDefEditText.setText(settings.pdnPrintDef);
            views.pdnFreeTextEditText.setText(settings.pdnFreeText);
        }
        if (settings.dlnLayoutId != null) {
            views.dlnPrintModeSpinner.setSelectedItem(settings.dlnPrintMode);
            views.dlnLayoutIdEditText.setText(settings.dlnLayoutId);
            views.dlnPrintDefEditText.setText(settings.dlnPrintDef);
            views.dlnFreeTextEditText.setText(settings.dlnFreeText);
        }
        if (settings.rpdLayoutId != null) {
            views.rpdPrintModeSpinner.setSelectedItem(settings.rpdPrintMode);
            views.rpdLayoutIdEditText.setText(settings.rpdLayoutId);
            views.rpdPrintDefEditText.setText(settings.rpdPrintDef);
            views.rpdFreeTextEditText.setText(settings.rpdFreeText);
        }
        if (settings.rdnLayoutId != null) {
            views.rdnPrintModeSpinner.setSelectedItem(settings.rdnPrintMode);
            views.rdnLayoutIdEditText.setText(settings.rdnLayoutId);
            views.rdnPrintDefEditText.setText(settings.rdnPrintDef);
            views.rdnFreeTextEditText.setText(settings.rdnFreeText);
        }
        if (settings.ipeLayoutId != null) {
            views.ipePrintModeSpinner.setSelectedItem(settings.ipePrintMode);
            views.ipeLayoutIdEditText.setText(settings.ipeLayoutId);
            views.ipePrintDefEditText.setText(settings.ipePrintDef);
            views.ipeFreeTextEditText.setText(settings.ipeFreeText);
        }
        if (settings.ipnLayoutId != null) {
            views.ipnPrintModeSpinner.setSelectedItem(settings.ipnPrintMode);
            views.ipnLayoutIdEditText.setText(settings.ipnLayoutId);
            views.ipnPrintDefEditText.setText(settings.ipnPrintDef);
            views.ipnFreeTextEditText.setText(settings.ipnFreeText);
        }
        if (settings.prqLayoutId != null) {
            views.prqPrintModeSpinner.setSelectedItem(settings.prqPrintMode);
            views.prqLayoutIdEditText.setText(settings.prqLayoutId);
            views.prqPrintDefEditText.setText(settings.prqPrintDef);
            views.prqFreeTextEditText.setText(settings.prqFreeText);
        }
        if (settings.porLayoutId != null) {
            views.porPrintModeSpinner.setSelectedItem(settings.porPrintMode);
            views.porLayoutIdEditText.setText(settings.porLayoutId);
            views.porPrintDefEditText.setText(settings.porPrintDef);
            views.porFreeTextEditText.setText(settings.porFreeText);
        }
        if (settings.wtqLayoutId != null) {
            views.wtqPrintModeSpinner.setSelectedItem(settings.wtqPrintMode);
            views.wtqLayoutIdEditText.setText(settings.wtqLayoutId);
            views.wtqPrintDefEditText.setText(settings.wtqPrintDef);
            views.wtqFreeTextEditText.setText(settings.wtqFreeText);
        }
    }

    /**
     * Takes the clicked view, the signature used by layout onClick handlers. It overwrites every
     * field of the shared PrintSettings with what the form shows, including fields that
     * readSettings skipped and left blank, then saves and closes the screen.
     */
    public void onClickSaveButton(View v) {
        PrintSettings settings = Settings.get().printSettings;

        // When neither button is checked, getCheckedRadioButtonId returns -1, neither branch
        // matches, and method keeps its previous value.
        int checkedId = views.methodRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.methodPrintServiceButton) {
            settings.method = PrintSettings.Method.PrintService;
        } else if (checkedId == R.id.methodZplButton) {
            settings.method = PrintSettings.Method.Zpl;
        }
        // Splits on newline only, and the host lines are not trimmed. String.split drops trailing
        // empty entries, so the text a, newline, b, newline gives [a, b], while empty text gives a
        // list holding one empty string. Arrays.asList returns a fixed-size list.
        settings.zplHosts = Arrays.asList(views.zplHostsEditText.getText().toString().split("\n"));
        settings.zplDpi = NF.parseInt(views.zplDpiEditText);
        settings.zplTcpSendBuffer = NF.parseInt(views.zplTcpSendBufferEditText);
        settings.zplIgnoreSizeLimit = views.zplIgnoreSizeLimitCheckBox.isChecked();
        settings.landscapeOrientation = views.landscapeOrientationCheckBox.isChecked();

        // Trimmed, so surrounding spaces or a pasted line break are not stored; an empty field
        // stores an empty string rather than null.
        settings.docPrintApiAddress = views.apiAddressEditText.getText().toString().trim();
        settings.docPrintAuthToken = views.apiAuthEditText.getText().toString().trim();

        // Each group stores its spinner choice and three trimmed texts; the groups are independent
        // of each other and follow the same order as in readSettings.
        settings.ignPrintMode = views.ignPrintModeSpinner.getSelectedItem();
        settings.ignLayoutId = views.ignLayoutIdEditText.getText().toString().trim();
        settings.ignPrintDef = views.ignPrintDefEditText.getText().toString().trim();
        settings.ignFreeText = views.ignFreeTextEditText.getText().toString().trim();
        settings.igePrintMode = views.igePrintModeSpinner.getSelectedItem();
        settings.igeLayoutId = views.igeLayoutIdEditText.getText().toString().trim();
        settings.igePrintDef = views.igePrintDefEditText.getText().toString().trim();
        settings.igeFreeText = views.igeFreeTextEditText.getText().toString().trim();
        settings.wtrPrintMode = views.wtrPrintModeSpinner.getSelectedItem();
        settings.wtrLayoutId = views.wtrLayoutIdEditText.getText().toString().trim();
        settings.wtrPrintDef = views.wtrPrintDefEditText.getText().toString().trim();
        settings.wtrFreeText = views.wtrFreeTextEditText.getText().toString().trim();
        settings.pdnPrintMode = views.pdnPrintModeSpinner.getSelectedItem();
        settings.pdnLayoutId = views.pdnLayoutIdEditText.getText().toString().trim();
        settings.pdnPrintDef = views.pdnPrintDefEditText.getText().toString().trim();
        settings.pdnFreeText = views.pdnFreeTextEditText.getText().toString().trim();
        settings.dlnPrintMode = views.dlnPrintModeSpinner.getSelectedItem();
        settings.dlnLayoutId = views.dlnLayoutIdEditText.getText().toString().trim();
        settings.dlnPrintDef = views.dlnPrintDefEditText.getText().toString().trim();
        settings.dlnFreeText = views.dlnFreeTextEditText.getText().toString().trim();
        settings.rpdPrintMode = views.rpdPrintModeSpinner.getSelectedItem();
        settings.rpdLayoutId = views.rpdLayoutIdEditText.getText().toString().trim();
        settings.rpdPrintDef = views.rpdPrintDefEditText.getText().toString().trim();
        settings.rpdFreeText = views.rpdFreeTextEditText.getText().toString().trim();
        settings.rdnPrintMode = views.rdnPrintModeSpinner.getSelectedItem();
        settings.rdnLayoutId = views.rdnLayoutIdEditText.getText().toString().trim();
        settings.rdnPrintDef = views.rdnPrintDefEditText.getText().toString().trim();
        settings.rdnFreeText = views.rdnFreeTextEditText.getText().toString().trim();
        settings.ipePrintMode = views.ipePrintModeSpinner.getSelectedItem();
        settings.ipeLayoutId = views.ipeLayoutIdEditText.getText().toString().trim();
        settings.ipePrintDef = views.ipePrintDefEditText.getText().toString().trim();
        settings.ipeFreeText = views.ipeFreeTextEditText.getText().toString().trim();
        settings.ipnPrintMode = views.ipnPrintModeSpinner.getSelectedItem();
        settings.ipnLayoutId = views.ipnLayoutIdEditText.getText().toString().trim();
        settings.ipnPrintDef = views.ipnPrintDefEditText.getText().toString().trim();
        settings.ipnFreeText = views.ipnFreeTextEditText.getText().toString().trim();
        settings.prqPrintMode = views.prqPrintModeSpinner.getSelectedItem();
        settings.prqLayoutId = views.prqLayoutIdEditText.getText().toString().trim();
        settings.prqPrintDef = views.prqPrintDefEditText.getText().toString().trim();
        settings.prqFreeText = views.prqFreeTextEditText.getText().toString().trim();
        settings.porPrintMode = views.porPrintModeSpinner.getSelectedItem();
        settings.porLayoutId = views.porLayoutIdEditText.getText().toString().trim();
        settings.porPrintDef = views.porPrintDefEditText.getText().toString().trim();
        settings.porFreeText = views.porFreeTextEditText.getText().toString().trim();
        settings.wtqPrintMode = views.wtqPrintModeSpinner.getSelectedItem();
        settings.wtqLayoutId = views.wtqLayoutIdEditText.getText().toString().trim();
        settings.wtqPrintDef = views.wtqPrintDefEditText.getText().toString().trim();
        settings.wtqFreeText = views.wtqFreeTextEditText.getText().toString().trim();

        // Saving before finish stores the edits before the screen closes; finish is reached only
        // if save returns normally.
        Settings.get().save();
        finish();
    }

    @Override
    public void handleRawTextBarcode(String text) {
        // Scanned text is decoded as JSON into a new PrintSettings and only shown in the form; the
        // shared settings change only when the user then presses save. Fields that decode as null
        // or zero keep what the form already shows.
        readSettings(Json.decodeModel(text, PrintSettings.class));
    }

    @Override
    protected boolean hasBarcodeMenuOption() {
        // Returning true opts this screen into the base activity's barcode menu option.
        return true;
    }

    @Override
    protected int softInputAdjustMode() {
        // The window is resized to the space above the soft keyboard rather than panned, keeping
        // the rest of the long form usable while typing.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * Holds every widget the form reads or writes, bound by init in onCreate. Each of the twelve
     * prefixed groups pairs a mode spinner with layout ID, print definition and free text fields,
     * and mirrors the PrintSettings fields with the same prefix.
     */
    private static class Views extends ViewsDeclarator {
        /**
         * Its checked id is compared with R.id.methodPrintServiceButton and R.id.methodZplButton
         * in onClickSaveButton.
         */
        private RadioGroup methodRadioGroup;
        private RadioButton methodPrintServiceButton;
        private RadioButton methodZplButton;
        /**
         * Holds one ZPL host per line, as joined by readSettings and split by onClickSaveButton.
         */
        private EditText zplHostsEditText;
        private EditText zplDpiEditText;
        private EditText zplTcpSendBufferEditText;
        private CheckBox zplIgnoreSizeLimitCheckBox;
        private CheckBox landscapeOrientationCheckBox;
        private EditText apiAddressEditText;
        private EditText apiAuthEditText;
        /**
         * Its items come from the shared list set in onCreate, as do those of the other eleven
         * mode spinners.
         */
        private Spinner<String> ignPrintModeSpinner;
        private EditText ignLayoutIdEditText;
        private EditText ignPrintDefEditText;
        private EditText ignFreeTextEditText;
        private Spinner<String> igePrintModeSpinner;
        private EditText igeLayoutIdEditText;
        private EditText igePrintDefEditText;
        private EditText igeFreeTextEditText;
        private Spinner<String> wtrPrintModeSpinner;
        private EditText wtrLayoutIdEditText;
        private EditText wtrPrintDefEditText;
        private EditText wtrFreeTextEditText;
        private Spinner<String> pdnPrintModeSpinner;
        private EditText pdnLayoutIdEditText;
        private EditText pdnPrintDefEditText;
        private EditText pdnFreeTextEditText;
        private Spinner<String> dlnPrintModeSpinner;
        private EditText dlnLayoutIdEditText;
        private EditText dlnPrintDefEditText;
        private EditText dlnFreeTextEditText;
        private Spinner<String> rpdPrintModeSpinner;
        private EditText rpdLayoutIdEditText;
        private EditText rpdPrintDefEditText;
        private EditText rpdFreeTextEditText;
        private Spinner<String> rdnPrintModeSpinner;
        private EditText rdnLayoutIdEditText;
        private EditText rdnPrintDefEditText;
        private EditText rdnFreeTextEditText;
        private Spinner<String> ipePrintModeSpinner;
        private EditText ipeLayoutIdEditText;
        private EditText ipePrintDefEditText;
        private EditText ipeFreeTextEditText;
        private Spinner<String> ipnPrintModeSpinner;
        private EditText ipnLayoutIdEditText;
        private EditText ipnPrintDefEditText;
        private EditText ipnFreeTextEditText;
        private Spinner<String> prqPrintModeSpinner;
        private EditText prqLayoutIdEditText;
        private EditText prqPrintDefEditText;
        private EditText prqFreeTextEditText;
        private Spinner<String> porPrintModeSpinner;
        private EditText porLayoutIdEditText;
        private EditText porPrintDefEditText;
        private EditText porFreeTextEditText;
        private Spinner<String> wtqPrintModeSpinner;
        private EditText wtqLayoutIdEditText;
        private EditText wtqPrintDefEditText;
        private EditText wtqFreeTextEditText;
    }
}
