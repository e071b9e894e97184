/*
 * Collects barcode scans from vendor SDK callbacks, broadcast intents, a Bluetooth GATT client,
 * camera results and keyboard key events, and reduces each one to one of two calls on the shared
 * Handler: handleGS1 with parsed element strings, or handleRawTextBarcode with plain text. The
 * private constructor wires up every source once through get(). Each source method first passes
 * the unprocessed input to the matching inspect hook. It then chooses GS1 or raw text from an AIM
 * identifier prefix, a symbology name, or the content itself. Text without a usable identifier
 * goes through handleRawTextBarcode, which still detects separators and weight-embedded codes. The
 * handler field must be set before the first scan, because every path calls it.
 */
package de.cyletix.wms.util.scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.KeyEvent;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeResult;
import com.datalogic.device.ErrorManager;
import com.google.android.gms.vision.barcode.Barcode;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.panasonic.toughpad.android.api.ToughpadApi;
import com.panasonic.toughpad.android.api.ToughpadApiListener;
import com.panasonic.toughpad.android.api.appbtn.AppButtonManager;
import com.panasonic.toughpad.android.api.barcode.BarcodeData;
import com.panasonic.toughpad.android.api.barcode.BarcodeException;
import com.panasonic.toughpad.android.api.barcode.BarcodeReader;
import com.panasonic.toughpad.android.api.barcode.BarcodeReaderManager;

import de.cyletix.wms.R;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.GattClient;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;

import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class BarcodeScanner {
    /**
     * Keeping one instance means later get() calls reuse it instead of registering every receiver
     * and listener again.
     */
    private static BarcodeScanner sharedInstance;

    /**
     * Invalid for EAN8 and UPC and legacy: JAN, ISBN, ISSN
     */
    private static final Pattern GS1AIMPattern = Pattern.compile("^](C[12]|d[2-6]|e[0-3]|L[34]|O[15]|Q[3-6])$");

    /**
     * Every handle method calls this without a null check, so it must be assigned before any
     * source delivers a scan.
     */
    public Handler handler;
    private final HoneywellListener honeywellListener = new HoneywellListener();
    /**
     * Holds Unicode code points from single key presses until Enter arrives; it has a fixed
     * capacity of 1000 and later keys are dropped.
     */
    private final int[] keyboardInputBuffer = new int[1000];
    /**
     * Number of valid entries in keyboardInputBuffer; it goes back to zero only after a flush on
     * Enter.
     */
    private int keyboardInputCount = 0;
    /**
     * First reader reported by the Toughpad manager; it stays null when that API never connects or
     * reports no reader.
     */
    private BarcodeReader toughpadReader;

    /**
     * Each SDK init swallows its own exceptions and the intent receivers are registered on any
     * device, so a device lacking one SDK still gets all other sources.
     */
    private BarcodeScanner() {
        initToughpad();
        initHoneywell();
        initDataLogic();
        initDataWedge();
        initSenter();
        initEyoyo();
        initDensoBHT();
        initKeyboardEmulator();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static BarcodeScanner get() {
        return sharedInstance == null ? (sharedInstance = new BarcodeScanner()) : sharedInstance;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED exists only from API 33, and it lets broadcasts sent by other apps,
        // such as a scanner service, reach these receivers; older releases use the flagless
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            App.app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            App.app.registerReceiver(receiver, filter);
        }
    }

    private void initToughpad() {
        // When the API is already up, the setup runs directly instead of waiting for
        // onApiConnected.
        if (ToughpadApi.isAlreadyInitialized()) {
            onToughpadApiConnected();
            return;
        }

        // Any exception from initialization is ignored, which leaves toughpadReader null.
        try {
            ToughpadApi.initialize(App.app, new ToughpadApiListener() {
                @Override
                public void onApiConnected(int flags) {
                    onToughpadApiConnected();
                }

                @Override
                public void onApiDisconnected() {
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void onToughpadApiConnected() {
        // Without app-button control, this opens the service's configuration activity;
        // FLAG_ACTIVITY_NEW_TASK is required because it starts from the application context rather
        // than an Activity.
        if (!AppButtonManager.hasButtonControl()) {
            // request control over app-button
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = new ComponentName("com.panasonic.toughpad.android.service", "com.panasonic.toughpad.android.appbuttondelegator.ConfigActivity");
            intent.setComponent(componentName);
            App.app.startActivity(intent);
        }

        var toughpadReaders = BarcodeReaderManager.getBarcodeReaders();

        // No readers means no listener, and toughpadReader keeps its previous value.
        if (toughpadReaders.size() <= 0) {
            return;
        }

        toughpadReader = toughpadReaders.get(0);
        // Clearing first keeps a repeated connect from attaching a second listener, which would
        // deliver each scan twice.
        toughpadReader.clearBarcodeListener();
        // The listener runs on the reader's callback thread, so handling is posted to the main
        // loop.
        toughpadReader.addBarcodeListener((reader, data) -> Async.runOnMainLoop(() -> handleToughpadBarcode(data)));
    }

    /**
     * Enables the reader with a 3000 ms timeout if needed, then holds the software trigger down
     * until stopToughpadScanner releases it. Failures are logged and shown in a short toast.
     */
    public void startToughpadScanner() {
        try {
            if (!toughpadReader.isEnabled()) {
                toughpadReader.enable(3000);
            }
            toughpadReader.pressSoftwareTrigger(true);
        } catch (BarcodeException | IllegalStateException | TimeoutException e) {
            Logger.error(e);
            Toast.showShort(App.app, R.string.error_toughpad_trigger, e);
        }
    }

    /**
     * Releases the trigger pressed by startToughpadScanner; errors here are only logged.
     */
    public void stopToughpadScanner() {
        try {
            toughpadReader.pressSoftwareTrigger(false);
        } catch (BarcodeException | IllegalStateException e) {
            Logger.error(e);
        }
    }

    private void initHoneywell() {
        try {
            // The manager arrives asynchronously in initHoneywellReader; a failure here is logged
            // at debug level and leaves Honeywell scans unavailable.
            AidcManager.create(App.app, this::initHoneywellReader);
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    private void initHoneywellReader(AidcManager manager) {
        try {
            var reader = manager.createBarcodeReader();

            // Enable EAN-8 and UPC decoding and transmit the check digits
            reader.setProperty("DEC_EAN8_ENABLED", true);
            reader.setProperty("DEC_UPCA_ENABLE", true);
            reader.setProperty("DEC_UPCE0_ENABLED", true);
            reader.setProperty("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true);
            reader.setProperty("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            reader.setProperty("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
            reader.setProperty("DEC_UPCE_CHECK_DIGIT_TRANSMIT", true);

            // claim() takes the scanner for this app; if any call in this block throws, no
            // listener stays active and the error is logged at debug level.
            reader.addBarcodeListener(honeywellListener);
            reader.claim();
        } catch (Exception e) {
            Logger.debug(e);
        }
    }

    private void initDataWedge() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Scans broadcast with this app-specific action carry their data under the DataWedge extra
        // keys.
        filter.addAction("de.cyletix.wms.action.DATAWEDGE_BARCODE");
        registerReceiver(new DataWedgeReceiver(), filter);
    }

    private void initSenter() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("com.senter.barcode.scan.action");
        // Scans arrive under the Senter.SCAN_RESULT extra.
        registerReceiver(new SenterReceiver(), filter);
    }

    private void initDataLogic() {
        try {
            // SDK errors then surface as exceptions, so the catch below skips DataLogic silently
            // where it is unavailable.
            ErrorManager.enableExceptions(true);
            var barcodeManager = new BarcodeManager();
            // Results are handled on the SDK's calling thread; unlike the receivers, they are not
            // posted to the main loop.
            barcodeManager.addReadListener(this::handleDataLogicBarcode);
        } catch (Exception ignored) {
        }
    }

    private void initDensoBHT() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The payload arrives in string-array extras read by handleDensoBHTBarcode.
        filter.addAction("de.cyletix.wms.action.DENSOBHT_BARCODE");
        registerReceiver(new DensoBHTReceiver(), filter);
    }

    private void initKeyboardEmulator() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The payload arrives under the CODE_TYPE and barcodeStringData extras.
        filter.addAction("de.cyletix.wms.action.KEYBOARDEMULATOR_BARCODE");
        registerReceiver(new KeyboardEmulatorReceiver(), filter);
    }

    private void initEyoyo() {
        // Replaces whatever listener the shared GattClient held before; codes are handled on its
        // calling thread.
        GattClient.get().barcodeListener = this::handleEyoyoBarcode;
    }

    /**
     * Scanners that type one key per character are buffered on ACTION_DOWN until Enter, while
     * ACTION_MULTIPLE delivers a whole string at once and bypasses the buffer. Key-up events are
     * ignored.
     */
    public void handleKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN -> {
                // Keyboard scanners send Enter after the barcode.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    unloadKeyboardInputBuffer();
                }
                else appendKeyInput(event);
            }
            case KeyEvent.ACTION_MULTIPLE -> {
                if (event.getCharacters() != null) handleKeyboardBarcode(event.getCharacters());
            }
        }
    }

    private void appendKeyInput(KeyEvent event) {
        // Ignore input once the buffer is full.
        if (keyboardInputCount == keyboardInputBuffer.length) return;

        // ']' is taken as the GS1 group separator
        var unicode = event.getDisplayLabel() == ']' ? 29 : event.getUnicodeChar();

        // Keys without a character, such as Shift, give 0 and are skipped.
        if (unicode != 0)
            keyboardInputBuffer[keyboardInputCount++] = unicode;
    }

    private void unloadKeyboardInputBuffer() {
        // An Enter with nothing buffered is ignored.
        if (keyboardInputCount <= 0) return;
        var code = new String(keyboardInputBuffer, 0, keyboardInputCount);
        handleKeyboardBarcode(code);
        // The reset follows the handler calls, so a nested key event during handling would append
        // to the same buffer.
        keyboardInputCount = 0;
    }

    /**
     * Keyboard input carries no symbology, so GS1 is detected from the content alone.
     */
    private void handleKeyboardBarcode(String code) {
        handler.inspectKeyboardBarcode(code);
        handleRawTextBarcode(code);
    }

    public void handleCameraBarcode(Barcode barcode) {
        handler.inspectCameraBarcode(barcode);
        var value = barcode.rawValue;

        // A leading three-character GS1 AIM identifier, for example ']d2' followed by element
        // strings, is stripped and the rest is parsed. A leading group separator also marks GS1,
        // and anything else is classified by content.
        if (value.length() > 3 && GS1AIMPattern.matcher(value.substring(0, 3)).matches()) {
            handleGS1(GS1.parse(value.substring(3)));
        } else if (value.startsWith("\u001D")) {
            handleGS1(GS1.parse(value.substring(1)));
        } else {
            handleRawTextBarcode(value);
        }
    }

    private void handleToughpadBarcode(BarcodeData data) {
        handler.inspectToughpadBarcode(data);
        var value = data.getTextData();
        var symbology = data.getSymbology();

        // An AIM prefix takes precedence; otherwise the reader's symbology name "ean128" marks GS1
        // data sent without a prefix.
        if (value.length() >= 3 && GS1AIMPattern.matcher(value.substring(0, 3)).matches()) {
            handleGS1(GS1.parse(value.substring(3)));
        } else if (symbology.equals("ean128")) {
            handleGS1(GS1.parse(value));
        } else {
            handleRawTextBarcode(value);
        }
    }

    private void handleHoneywellBarcode(BarcodeReadEvent event) {
        handler.inspectHoneywellBarcode(event);
        var symbology = event.getAimId();
        var value = event.getBarcodeData();

        // Honeywell reports the AIM identifier separately from the data, so the data is parsed
        // whole.
        if (GS1AIMPattern.matcher(symbology).matches()) {
            handleGS1(GS1.parse(value));
        } else if (Profile.prof == Profile.COATING && symbology.equals("]Q1") && value.startsWith("GS1")) {
            // QR codes with a leading 'GS1' prefix are parsed as GS1 without it
            handleGS1(GS1.parse(value.substring(3)));
        } else {
            handleRawTextBarcode(value);
        }
    }

    private void handleDataWedgeBarcode(Intent intent) {
        handler.inspectDataWedgeBarcode(intent);
        var symbology = intent.getStringExtra(DataWedge.LABEL_TYPE);
        var value = intent.getStringExtra(DataWedge.DATA_STRING);

        // A broadcast without the data string extra is dropped after the inspect hook has seen it.
        if (value == null) {
            return;
        }

        // The order matters: a GS1 AIM prefix comes first, then the EAN128 label type; after that
        // any other three-character prefix starting with ']' is removed and the rest is treated as
        // raw text.
        if (value.length() >= 3 && GS1AIMPattern.matcher(value.substring(0, 3)).matches()) {
            handleGS1(GS1.parse(value.substring(3)));
        } else if ("LABEL-TYPE-EAN128".equals(symbology)) {
            handleGS1(GS1.parse(value));
        } else if (value.startsWith("]") && value.length() > 3) {
            handleRawTextBarcode(value.substring(3));
        } else {
            handleRawTextBarcode(value);
        }
    }

    private void handleDensoBHTBarcode(Intent intent) {
        handler.inspectDensoBHTBarcode(intent);
        var value = intent.getStringArrayExtra("com.densowave.bhtsdk.barcode.outputsettings.intent.extra.BARCODE_DATA");
        var symbology = intent.getStringArrayExtra("com.densowave.bhtsdk.barcode.outputsettings.intent.extra.BARCODE_SYMBOLOGY_AIM");

        // Only the first element of the data array is used; a missing or empty array ends
        // handling.
        if (value == null || value.length == 0 || value[0] == null) {
            return;
        }

        // The AIM identifier comes in its own array, so a match parses value[0] whole, without
        // stripping anything.
        if (value[0].length() >= 3 && symbology != null && symbology.length > 0 && symbology[0] != null
                && GS1AIMPattern.matcher(symbology[0]).matches()) {
            handleGS1(GS1.parse(value[0]));
        } else {
            handleRawTextBarcode(value[0]);
        }
    }

    /**
     * Follows the same order as handleDataWedgeBarcode, but with this source's extra keys and the
     * "EAN128" symbology name.
     */
    private void handleKeyboardEmulatorBarcode(Intent intent) {
        handler.inspectKeyboardEmulatorBarcode(intent);
        var symbology = intent.getStringExtra("CODE_TYPE");
        var value = intent.getStringExtra("barcodeStringData");

        if (value == null) {
            return;
        }

        if (value.length() >= 3 && GS1AIMPattern.matcher(value.substring(0, 3)).matches()) {
            handleGS1(GS1.parse(value.substring(3)));
        } else if ("EAN128".equals(symbology)) {
            handleGS1(GS1.parse(value));
        } else if (value.startsWith("]") && value.length() > 3) {
            handleRawTextBarcode(value.substring(3));
        } else {
            handleRawTextBarcode(value);
        }
    }

    private void handleSenterBarcode(Intent intent) {
        handler.inspectSenterBarcode(intent);
        var value = intent.getStringExtra(Senter.SCAN_RESULT);

        // Null or empty results are dropped, and all Senter data goes through content detection.
        if (Str.nonempty(value)) {
            handleRawTextBarcode(value);
        }
    }

    private void handleDataLogicBarcode(DecodeResult result) {
        handler.inspectDataLogicBarcode(result);
        // Surrounding whitespace is trimmed before any parsing.
        var code = result.getText().trim();

        switch (result.getBarcodeID()) {
            case GS1_128, GS1_14, GS1_EXP, GS1_LIMIT -> handleGS1(GS1.parse(code));
            // These symbologies may or may not carry GS1 data, so a parse with errors falls back
            // to raw text.
            case QRCODE, DATAMATRIX -> {
                var gs1 = GS1.parse(code);
                if (gs1.hadParsingErrors()) handleRawTextBarcode(code);
                else handleGS1(gs1);
            }
            // EAN codes are parsed as GS1 with the AI 240 prepended
            case EAN8, EAN8_ADDON2, EAN8_ADDON5, EAN13, EAN13_ADDON2, EAN13_ADDON5, EAN13_ISBN, EAN13_ISSN ->
                    handleGS1(GS1.parse("240" + code));
            // Every other symbology goes through content detection in handleRawTextBarcode.
            default -> handleRawTextBarcode(code);
        }
    }

    private void handleEyoyoBarcode(String code) {
        handler.inspectEyoyoBarcode(code);
        // The GATT source reports no symbology, so the code is first tried as GS1 and falls back
        // to raw text if parsing reports errors.
        var gs1 = GS1.parse(code);

        if (gs1.hadParsingErrors()) {
            handleRawTextBarcode(code);
        } else {
            handleGS1(gs1);
        }
    }

    /**
     * Autodetect GS1 for barcodes without AIM Code Identifier
     */
    private void handleRawTextBarcode(String code) {
        // Barcodes using ';' instead of the GS1 group separator
        if (code.startsWith(";")) {

            handleGS1(GS1.parse(code.substring(1).replace(';', '\u001d')));

        } else if (code.indexOf('\u001d') != -1) {
            // A leading separator is stripped; a separator anywhere else still marks GS1, and the
            // whole code is parsed.
            if (code.charAt(0) == '\u001d') {
                handleGS1(GS1.parse(code.substring(1)));
            } else {
                handleGS1(GS1.parse(code));
            }
        } else {
            // Only runs when the option is on; a true result means the code was already sent to
            // handleGS1.
            if (Options.opts.enableWeightInBarcode && maybeHandleWeightEmbeddedBarcode(code)) {
                return;
            }
            // Example: "9012345" reaches the handler as "901234"; it still goes out as raw text,
            // not GS1.
            if (Profile.prof == Profile.FOOD && code.startsWith("90")) {
                // Drop the last character of codes starting with "90"
                var repairedCode = code.substring(0, code.length() - 1);
                handler.handleRawTextBarcode(repairedCode);
            } else {
                handler.handleRawTextBarcode(code);
            }
        }
    }

    private boolean maybeHandleWeightEmbeddedBarcode(String code) {
        // Example: a 12-character code "2" plus 11 characters keeps those 11 characters. A
        // 13-character code starting with '2' or "02" loses its first two characters, which also
        // leaves 11.
        if (code.length() == 12 && code.charAt(0) == '2') {
            // 12 digits with a leading 2: skip the leading digit
            handleWeightEmbeddedBarcode(code.substring(1));
            return true;
        }
        if (code.length() == 13) {
            var prefix = code.substring(0, 2);
            if (prefix.charAt(0) == '2' || prefix.equals("02")) {
                handleWeightEmbeddedBarcode(code.substring(2));
                return true;
            }
        }
        // Any other length or prefix stays raw text.
        return false;
    }

    private void handleWeightEmbeddedBarcode(String code) {
        // Deconstruct the body into discrete data-elements
        var prefix = "240";

        // Item code of product
        var itemCode = code.substring(0, 5);
        // Weight, passed on as GS1 net weight in kg with 3 decimals (3103)
        var weight = code.substring(5, 10);

        handler.handleGS1(GS1.parse(prefix + itemCode + "\u001d31030" + weight));
    }

    private void handleGS1(GS1 gs1) {
        // GS1 results from every source except the weight path, which calls the handler directly,
        // pass through here.
        handler.handleGS1(gs1);
    }

    private class SenterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Like the other receivers, it posts handling to the main loop.
            Async.runOnMainLoop(() -> handleSenterBarcode(intent));
        }
    }

    private class DataWedgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Async.runOnMainLoop(() -> handleDataWedgeBarcode(intent));
        }
    }

    private class DensoBHTReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Async.runOnMainLoop(() -> handleDensoBHTBarcode(intent));
        }
    }

    private class KeyboardEmulatorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Async.runOnMainLoop(() -> handleKeyboardEmulatorBarcode(intent));
        }
    }

    private class HoneywellListener implements com.honeywell.aidc.BarcodeReader.BarcodeListener {
        /**
         * Only the immediately preceding event is remembered, so a repeat is caught only when it
         * directly follows the original.
         */
        private String lastTimestamp;

        @Override
        public void onBarcodeEvent(BarcodeReadEvent event) {
            // Ignore duplicate events
            var timestamp = event.getTimestamp();
            // Objects.equals accepts the null held before the first event.
            if (Objects.equals(timestamp, lastTimestamp)) {
                Logger.debug("Ignoring duplicate Honeywell barcode.");
                return;
            }
            lastTimestamp = timestamp;

            Async.runOnMainLoop(() -> handleHoneywellBarcode(event));
        }

        @Override
        public void onFailureEvent(BarcodeFailureEvent event) {
            // Failed reads are only logged and never reach the handler.
            Logger.debug(event.toString());
        }
    }

    public interface Handler {
        /**
         * Inspect hooks default to no-ops and see each source's unprocessed input before
         * classification; implementers must supply the two result methods.
         */
        default void inspectCameraBarcode(Barcode barcode) {
        }

        default void inspectToughpadBarcode(BarcodeData data) {
        }

        default void inspectHoneywellBarcode(BarcodeReadEvent event) {
        }

        default void inspectDataWedgeBarcode(Intent intent) {
        }

        default void inspectKeyboardEmulatorBarcode(Intent intent) {
        }

        default void inspectSenterBarcode(Intent intent) {
        }

        default void inspectKeyboardBarcode(String code) {
        }

        default void inspectDataLogicBarcode(DecodeResult result) {
        }

        default void inspectEyoyoBarcode(String code) {
        }

        default void inspectDensoBHTBarcode(Intent intent) {
        }

        void handleRawTextBarcode(String code);

        void handleGS1(GS1 gs1);
    }
}
