/*
 * Diagnostic screen that shows App.getDebugInfo(), opens the imprint screen and offers test
 * actions: reporting a handled exception, forcing a crash through nested main-loop tasks, and
 * posting a test notification. It also logs scanned barcodes from the supported scanner sources
 * into one growing text buffer. Each inspect method opens a timestamped entry with
 * startAppendingNewBarcodeInfo and writes the fields its scanner provides, but none of them
 * refreshes the screen. Only handleRawTextBarcode and handleGS1 append to the current entry and
 * then push the whole buffer into the barcode text view.
 */
package de.cyletix.wms.ui.base;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.datalogic.decode.DecodeResult;
import com.google.android.gms.vision.barcode.Barcode;
import com.honeywell.aidc.BarcodeReadEvent;
import com.panasonic.toughpad.android.api.barcode.BarcodeData;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends BaseActivity<BaseActivity.State> {

  private static class Views extends ViewsDeclarator {
    private TextView debugInfoTextView;
    private TextView barcodeInfoTextView;
  }

  private Views views;
  /**
   * Log of every barcode entry since this activity instance was created. It only grows, and each
   * refresh of the text view shows it in full.
   */
  private @NonNull final StringBuilder barcodeInfo = new StringBuilder();

  private static final String TEST_CHANNEL = "test";

  /**
   * Prefix for each log entry: hour, minute and second of the scan, in square brackets.
   */
  private static final DateFormat BarcodeInfoTS = new SimpleDateFormat("[HH:mm:ss]", Locale.US);
  /**
   * Day-level format for GS1 production and expiry dates.
   */
  private static final DateFormat Gs1DateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  @Override
  protected void onCreate(IntentDecoder intent) {
    super.onCreate(intent);
    setContentView(R.layout.activity_about);
    setAllEditTexts();
    views = new Views().init(this);
    views.debugInfoTextView.setText(App.getDebugInfo());
  }

  public void onClickImpressumButton(View btn) {
    Activity a = this;
    Intent intent = new Intent(a, ImpressumActivity.class);
    startActivity(intent);
  }

  public void onClickExceptionButton(View btn) {
    reportException(new RuntimeException("Test exception."));
  }

  public void onClickCrashButton(View btn) {
    // Skipped in the test environment, so the process keeps running there.
    if(App.isTestEnvironment()) return;
    // Waits briefly in a background task, then starts the crash sequence through the success
    // callback.
    Async.run(() -> {
      Thread.sleep(10);
    }, this::crashSequenceStart, null);
  }

  /**
   * Posts three tasks to the main loop, with only the middle one continuing the sequence. The
   * exception is therefore thrown from a task the main loop runs later, not from this callback.
   */
  private void crashSequenceStart() {
    Async.runOnMainLoop(() -> {});
    Async.runOnMainLoop(this::crashSequenceMiddle);
    Async.runOnMainLoop(() -> {});
  }

  /**
   * Same pattern one level deeper, with each task given the delay 10. Only the middle task throws;
   * the empty tasks keep other work queued before and after it.
   */
  private void crashSequenceMiddle() {
    Async.runOnMainLoop(10, () -> {});
    Async.runOnMainLoop(10, this::crashSequenceThrow);
    Async.runOnMainLoop(10, () -> {});
  }

  /**
   * Nothing in this file catches it, so it propagates out of the main-loop task.
   */
  private void crashSequenceThrow() {
    throw new RuntimeException("Intentional crash.");
  }

  public void onClickNotificationTestButton(View view) {
    // NotificationChannel exists only from API level 26 (Android 8). Older versions get an alert
    // instead.
    if (Build.VERSION.SDK_INT < 26) {
      Alert.show(this, "Requires Android 8.");
      return;
    }
    NotificationManager notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

    // The vibration pattern alternates wait and vibrate durations in milliseconds: 0 wait, 100 on,
    // 100 off, 250 on, 100 off, 250 on.
    NotificationChannel channel = new NotificationChannel(TEST_CHANNEL, "Test Notifications", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Test notifications for diagnostic purposes.");
    channel.enableLights(true);
    channel.setLightColor(Color.YELLOW);
    channel.enableVibration(true);
    channel.setVibrationPattern(new long[]{0, 100, 100, 250, 100, 250});

    // The channel must be registered before notify, because the builder refers to it only by the
    // id TEST_CHANNEL.
    notificationManager.createNotificationChannel(channel);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TEST_CHANNEL)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.notification)
            .setContentTitle("Test Notification")
            .setContentText("This is a test notification from COBI.wms.")
            .setVibrate(new long[]{0, 100, 100, 250, 100, 250})
            .setLights(Color.YELLOW, 500, 750);

    // The fixed id 0 makes each further click replace the previous test notification rather than
    // add another. setAutoCancel removes it when it is tapped.
    NotificationManagerCompat.from(this).notify(0, builder.build());
  }

  private void startAppendingNewBarcodeInfo() {
    // Separates entries with a blank line, but not before the first entry, so the log never starts
    // with empty lines.
    if (barcodeInfo.length() > 0) barcodeInfo.append("\n\n");
    barcodeInfo.append(BarcodeInfoTS.format(new Date())).append("\n\n");
  }

  private void finishAppendingNewBarcodeInfo() {
    views.barcodeInfoTextView.setText(barcodeInfo);
  }

  @Override
  public void inspectKeyboardBarcode(@NonNull String barcode) {
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("Keyboard barcode:\n")
            .append("Raw value: ").append(escapeString(barcode)).append("\n\n");
  }

  @Override
  public void inspectCameraBarcode(Barcode barcode) {
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("Camera barcode:\n")
            .append("Format: ").append(camBarcodeFormat(barcode.format)).append("\n")
            .append("Value format: ").append(camBarcodeValueFormat(barcode.valueFormat)).append("\n")
            .append("Display value: ").append(escapeString(barcode.displayValue)).append("\n")
            .append("Raw value: ").append(escapeString(barcode.rawValue)).append("\n\n");
  }

  @Override
  public void inspectToughpadBarcode(BarcodeData barcode) {
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("Toughpad barcode:\n")
            .append("Symbology: ").append(barcode.getSymbology()).append("\n")
            .append("Encoding: ").append(barcode.getEncoding()).append("\n")
            .append("TextData: ").append(escapeString(barcode.getTextData())).append("\n\n");
  }

  @Override
  public void inspectHoneywellBarcode(BarcodeReadEvent barcode) {
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("Honeywell barcode:\n")
            .append("Timestamp: ").append(barcode.getTimestamp()).append("\n")
            .append("AimId: ").append(barcode.getAimId()).append("\n")
            .append("CodeId: ").append(barcode.getCodeId()).append("\n")
            .append("Charset: ").append(barcode.getCharset()).append("\n")
            .append("TextData: ").append(escapeString(barcode.getBarcodeData())).append("\n\n");
  }

  @Override
  public void inspectDataWedgeBarcode(Intent barcodeIntent) {
    // The extras are read under DataWedge keys. A missing source or type shows as "null", because
    // StringBuilder.append writes "null" for a null String.
    String source = barcodeIntent.getStringExtra("com.motorolasolutions.emdk.datawedge.source");
    String type = barcodeIntent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
    String data = barcodeIntent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("DataWedge barcode:\n")
            .append("Source: ").append(source).append("\n")
            .append("Type: ").append(type).append("\n")
            .append("Data: ").append(escapeString(data)).append("\n\n");
  }

  @Override
  public void inspectDensoBHTBarcode(Intent barcodeIntent) {
    // Only the first element of each array is logged, so both arrays must be present and
    // non-empty.
    String[] barcodeDataList = barcodeIntent.getStringArrayExtra("com.densowave.bhtsdk.barcode.outputsettings.intent.extra.BARCODE_DATA");
    String[] symbologyList = barcodeIntent.getStringArrayExtra("com.densowave.bhtsdk.barcode.outputsettings.intent.extra.BARCODE_SYMBOLOGY_AIM");
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("KeyboardEmulator barcode:\n")
            .append("Symbology: ").append(symbologyList[0]).append("\n")
            .append("Data: ").append(escapeString(barcodeDataList[0])).append("\n\n");
  }

  @Override
  public void inspectKeyboardEmulatorBarcode(Intent barcodeIntent) {
    String type = barcodeIntent.getStringExtra("CODE_TYPE");
    String data = barcodeIntent.getStringExtra("barcodeStringData");
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("KeyboardEmulator barcode:\n")
            .append("Type: ").append(type).append("\n")
            .append("Data: ").append(escapeString(data)).append("\n\n");
  }

  @Override
  public void inspectSenterBarcode(Intent barcodeIntent) {
    // The bytes are printed through Arrays.toString as signed values, so bytes 65 and 66 give
    // "[65, 66]", and a missing array prints "null". The string result is appended unescaped.
    String result = barcodeIntent.getStringExtra("scanResult");
    byte[] resultBytes = barcodeIntent.getByteArrayExtra("scanResultBytes");
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("Senter barcode:\n")
            .append("Result: ").append(result).append("\n")
            .append("ResultBytes: ").append(Arrays.toString(resultBytes)).append("\n\n");
  }

  @Override
  public void inspectDataLogicBarcode(DecodeResult decodeResult) {
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("DataLogic barcode:\n")
            .append("BarcodeID: ").append(decodeResult.getBarcodeID()).append("\n")
            .append("Data: ").append(escapeString(decodeResult.getText())).append("\n\n");
  }

  @Override
  public void inspectEyoyoBarcode(String data) {
    startAppendingNewBarcodeInfo();
    barcodeInfo.append("Eyoyo barcode:\n")
            .append(escapeString(data)).append("\n\n");
  }

  @Override
  protected boolean hasBarcodeMenuOption() {
    return true;
  }

  @Override
  public void handleRawTextBarcode(String text) {
    barcodeInfo.append("Raw text:\n");
    barcodeInfo.append(text);
    finishAppendingNewBarcodeInfo();
  }

  @Override
  public void handleGS1(GS1 data) {
    Date production = data.getProductionDate();
    Date expiry = data.getExpiryDate();
    double qty = data.getQuantity();
    String item = Util.ifNull(data.getItemBarcode(), "n/a");
    String batch = Util.ifNull(data.getBatchNumber(), "n/a");
    String serial = Util.ifNull(data.getSerialNumber(), "n/a");
    String productionString = production != null ? Gs1DateFormat.format(production) : "n/a";
    String expiryDate = expiry != null ? Gs1DateFormat.format(expiry) : "n/a";
    String qtyStr = qty > 0 ? NF.format(qty) : "n/a";
    barcodeInfo.append("Item: ").append(item).append("\n")
            .append("Batch: ").append(batch).append("\n")
            .append("Serial: ").append(serial).append("\n")
            .append("Production: ").append(productionString).append("\n")
            .append("Expiry: ").append(expiryDate).append("\n")
            .append("Quantity: ").append(qtyStr).append("\n");
    finishAppendingNewBarcodeInfo();
  }

  /**
   * Replaces each ISO control character with "{u|hex}", using lowercase hex without padding. A
   * newline (0x0A) becomes "{u|a}" and a tab becomes "{u|9}", so invisible scanner characters stay
   * readable in the log. The text must not be null.
   */
  private static String escapeString(String text) {
    StringBuilder sb = new StringBuilder();
    for(char c : text.toCharArray()) {
      if(Character.isISOControl(c)) {
        sb.append("{u|");
        sb.append(Integer.toHexString(c));
        sb.append("}");
      }
      else sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Maps Mobile Vision format constants to their names. Any value not listed yields "UNKNOWN".
   */
  private static String camBarcodeFormat(int format) {
    switch(format) {
      case Barcode.CODE_128: return "CODE_128";
      case Barcode.CODE_93: return "CODE_93";
      case Barcode.CODE_39: return "CODE_39";
      case Barcode.CODABAR: return "CODABAR";
      case Barcode.DATA_MATRIX: return "DATA_MATRIX";
      case Barcode.EAN_13: return "EAN_13";
      case Barcode.EAN_8: return "EAN_8";
      case Barcode.ITF: return "ITF";
      case Barcode.QR_CODE: return "QR_CODE";
      case Barcode.UPC_A: return "UPC_A";
      case Barcode.UPC_E: return "UPC_E";
      case Barcode.PDF417: return "PDF417";
      case Barcode.AZTEC: return "AZTEC";
      default: return "UNKNOWN";
    }
  }

  /**
   * Same mapping for value-format constants, again with "UNKNOWN" for unlisted values.
   */
  private static String camBarcodeValueFormat(int valueFormat) {
    switch(valueFormat) {
      case Barcode.CONTACT_INFO: return "CONTACT_INFO";
      case Barcode.EMAIL: return "EMAIL";
      case Barcode.ISBN: return "ISBN";
      case Barcode.PHONE: return "PHONE";
      case Barcode.PRODUCT: return "PRODUCT";
      case Barcode.SMS: return "SMS";
      case Barcode.TEXT: return "TEXT";
      case Barcode.URL: return "URL";
      case Barcode.WIFI: return "WIFI";
      case Barcode.GEO: return "GEO";
      case Barcode.CALENDAR_EVENT: return "CALENDAR_EVENT";
      case Barcode.DRIVER_LICENSE: return "DRIVER_LICENSE";
      default: return "UNKNOWN";
    }
  }

  @Override
  protected boolean showActionBarLogo() {
    return true;
  }
}
