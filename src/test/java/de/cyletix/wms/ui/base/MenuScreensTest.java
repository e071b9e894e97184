/*
 * Covers the screens reached from the main menu on the demo system, and the input paths that feed
 * scans into whichever screen is current. Each test logs in afresh through login() and opens its
 * screen with fromMenu. It then plays the user's side through Robolectric shadows: clicking menu
 * items, feeding activity results back by hand, dispatching key, touch and GATT events, and idling
 * the main looper to pass timeouts. Several tests also check the effect in storage: the log files,
 * the runtime login, or the SQL tables that booked documents land in.
 */
package de.cyletix.wms.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.vision.barcode.Barcode;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sql.SqlClient;
import de.cyletix.wms.models.base.BleDevice;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.ui.generic.BusinessPartnersActivity;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.ui.ige.IgeEditDocActivity;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;
import de.cyletix.wms.util.scan.BarcodeScanner;
import de.cyletix.wms.util.scan.DataWedge;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main menu's own screens on the demo system's SQL + Service Layer company: options, about and
 * impressum, the crash screen, scans from a broadcast scanner, the inactivity logout and the
 * business partner picker.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest
{
	@Before
	public void demoSystem()
	{
		Ui.useDemoSystem();
	}

	private static MainMenuActivity login()
	{
		// Logs the seeded worker in with company "SL" and returns the main menu screen that the
		// login moves on to.
		return Ui.next(Ui.login("SL", "worker", "secret"), MainMenuActivity.class);
	}

	private static <A extends Activity> A fromMenu(MainMenuActivity menu, int option, Class<A> type)
	{
		// Clicking through the activity's shadow acts as if the user picked the item from the
		// options menu. Ui.next then yields the activity of the given type that this started.
		shadowOf(menu).clickMenuItem(option);
		return Ui.next(menu, type);
	}

	@Test
	public void optionSavedLogsOutAndIsInForceAfterNextLogin()
	{
		OptionsActivity options = fromMenu(login(), R.id.option_options, OptionsActivity.class);
		Spinner<Warehouse> warehouses = options.findViewById(R.id.warehouseSpinner);
		// Warehouse 02 is chosen from the spinner's own items, so the selection is one of the
		// loaded warehouse objects.
		warehouses.setSelectedItem(Fn.find(warehouses.getItems(), w -> "02".equals(w.code)));
		options.findViewById(R.id.saveButton).performClick();
		Ui.next(options, LoginActivity.class);
		// Saving options ends the session, so no login is left in runtime storage.
		assertNull(RuntimeStorage.get().getLogin());

		// After the second login, both the stored option and the spinner's preselected item must
		// be warehouse 02.
		options = fromMenu(login(), R.id.option_options, OptionsActivity.class);
		assertEquals("02", Options.opts.getWarehouse().code);
		assertEquals("02", ((Warehouse) ((Spinner<?>) options.findViewById(R.id.warehouseSpinner)).getSelectedItem()).code);
	}

	@Test
	public void aboutShowsDebugInfoAndImpressum()
	{
		AboutActivity about = fromMenu(login(), R.id.option_about, AboutActivity.class);
		// The debug info reflects the demo connection that the @Before step selected.
		assertTrue(Ui.text(about, R.id.debugInfoTextView).contains("DEMO CONNECTION"));

		about.findViewById(R.id.impressumButton).performClick();
		ImpressumActivity impressum = Ui.next(about, ImpressumActivity.class);
		assertTrue(Ui.text(impressum, R.id.impressumTextView).startsWith("Legal notice"));
	}

	@Test
	public void testExceptionIsShownAndCrashScreenLogsTraceAndRestarts() throws Exception
	{
		AboutActivity about = fromMenu(login(), R.id.option_about, AboutActivity.class);
		about.findViewById(R.id.exceptionButton).performClick();
		// The test exception ends in a dialog on the about screen, not in a crash.
		assertTrue(Ui.dialogText().contains("Test exception."));

		// App's handler hands the uncaught throwable to the crash screen in this extra.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Intent crash = new Intent(App.app, CrashScreenActivity.class)
				.putExtra(CrashScreenActivity.THROWABLE, new IllegalStateException("Crashed on purpose."));
		CrashScreenActivity screen = Robolectric.buildActivity(CrashScreenActivity.class, crash).setup().get();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertTrue(Ui.text(screen, R.id.detailsTextView).contains("Crashed on purpose."));
		File[] logs = ExternalStorage.get().logDirectory().listFiles();
		// The log taken is the one with the greatest file name. It must hold both the
		// uncaught-exception marker and the message.
		File newest = Arrays.stream(logs).max(Comparator.comparing(File::getName)).get();
		assertTrue(Files.readString(newest.toPath()).contains("UNCAUGHT EXCEPTION"));
		assertTrue(Files.readString(newest.toPath()).contains("Crashed on purpose."));

		screen.findViewById(R.id.restartButton).performClick();
		// Restart leads back to the login screen.
		Ui.next(screen, LoginActivity.class);
	}

	@Test
	public void dataWedgeBroadcastReachesCurrentScreen() throws Exception
	{
		// A new process makes its scanner with the App of that process, as each test's App here.
		Field scanner = BarcodeScanner.class.getDeclaredField("sharedInstance");
		scanner.setAccessible(true);
		// Setting the static field to null lets the next use build a fresh BarcodeScanner. That
		// scanner then hears broadcasts sent through this test's App.
		scanner.set(null, null);
		AboutActivity about = fromMenu(login(), R.id.option_about, AboutActivity.class);
		// The label type and data travel under DataWedge's extra keys. The about screen's barcode
		// view shows the data once the receiver has run, hence the wait.
		App.app.sendBroadcast(new Intent("de.cyletix.wms.action.DATAWEDGE_BARCODE")
				.putExtra(DataWedge.LABEL_TYPE, "LABEL-TYPE-EAN13")
				.putExtra(DataWedge.DATA_STRING, "4000000000017"));
		Ui.waitFor(() -> Ui.text(about, R.id.barcodeInfoTextView).contains("4000000000017"));
	}

	@Test
	public void keyboardWedgeScanReachesCurrentScreen() throws Exception
	{
		// Keyboard barcode scanning is switched on in the options before the menu and the about
		// screen are opened.
		Settings.get().options.keyboardBarcodeScan = true;
		AboutActivity about = fromMenu(login(), R.id.option_about, AboutActivity.class);
		// The wedge is an external keyboard device.
		InputDevice wedge = ShadowInputDevice.makeInputDeviceNamed("Barcode wedge");
		// InputDevice offers no public setter for being external, so its mIsExternal field is set
		// by reflection.
		Field external = InputDevice.class.getDeclaredField("mIsExternal");
		external.setAccessible(true);
		external.set(wedge, true);
		// This KeyEvent constructor makes a single ACTION_MULTIPLE event, with device id 7, that
		// carries the whole barcode as its characters at once rather than key by key.
		KeyEvent scan = new KeyEvent(SystemClock.uptimeMillis(), "4000000000031", 7, 0);
		((ShadowInputEvent) Shadow.extract(scan)).setDevice(wedge);
		about.dispatchKeyEvent(scan);
		Ui.waitFor(() -> Ui.text(about, R.id.barcodeInfoTextView).contains("4000000000031"));
	}

	@Test
	public void signatureAndPickedFileAreAttachedToTheBookedDocument() throws Exception
	{
		login();
		// The item lookup reports through found and failed callbacks. Ui.await waits for them and
		// hands back the found item.
		Item item = Ui.await((found, failed) -> B1IO.in().getItem("A1000", found, failed));
		// One line of one unit of A1000, in its stock unit and from warehouse 01, is handed to the
		// edit screen through an IntentEncoder.
		IgeLine line = new IgeLine();
		line.item = item;
		line.itemName = item.name;
		line.unit = item.unitStock;
		line.warehouse = B1IO.in().getWarehouse("01");
		line.setQuantity(1);
		IgeEditDocActivity edit = Robolectric.buildActivity(IgeEditDocActivity.class,
				new IntentEncoder(App.app, IgeEditDocActivity.class).put(EditDocActivity.LINES, List.of(line)).finish()).setup().get();

		edit.findViewById(R.id.signatureButton).performClick();
		// Robolectric only records the activities that are started. Each child screen is therefore
		// built from its recorded intent, and its result is passed back to the edit screen with
		// receiveResult.
		Intent signing = shadowOf(edit).getNextStartedActivityForResult().intent;
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, signing).setup().get();
		View pad = signature.findViewById(R.id.signView);
		// A down, move and up at increasing times draw one stroke from (10,10) to (120,60), so the
		// pad holds a signature when OK is pressed.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 60, 0));
		signature.findViewById(R.id.okButton).performClick();
		shadowOf(edit).receiveResult(signing, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

		shadowOf(edit).clickMenuItem(R.id.option_add_attachments);
		Intent attaching = shadowOf(edit).getNextStartedActivityForResult().intent;
		AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, attaching).setup().get();
		attachments.findViewById(R.id.pickPhotoButton).performClick();
		Intent picking = shadowOf(attachments).getNextStartedActivityForResult().intent;
		// The photo picker asks for content with ACTION_GET_CONTENT, and the test answers with a
		// file URI.
		assertEquals(Intent.ACTION_GET_CONTENT, picking.getAction());
		// The picked file is written under the app's files directory, so the returned file URI
		// points to a readable file.
		File photo = new File(App.app.getFilesDir(), "picked.jpg");
		Files.writeString(photo.toPath(), "picked photo");
		shadowOf(attachments).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		attachments.findViewById(R.id.bottomButton).performClick();
		shadowOf(edit).receiveResult(attaching, shadowOf(attachments).getResultCode(), shadowOf(attachments).getResultIntent());

		edit.findViewById(R.id.commitButton).performClick();
		// Committing books the goods issue and confirms it with the transfer-done text.
		assertTrue(Ui.dialogText().contains(edit.getString(R.string.alert_transfer_done)));
		SqlClient sql = B1IO.getSqlInputClient();
		// lastDoc selects the newest goods issue, the one just booked. The first query expects its
		// attachment lines in Line order: the signature as png, then the picked file as jpg.
		String lastDoc = "(select max(\"DocEntry\") from OIGE)";
		assertEquals("png,jpg", sql.query("select group_concat(A.\"FileExt\" order by A.\"Line\") from ATC1 A"
				+ " inner join OIGE D on D.\"AtcEntry\" = A.\"AbsEntry\" where D.\"DocEntry\" = " + lastDoc));
		// The picked picture is sent as a JPEG.
		assertEquals("FFD8", sql.query("select hex(substring(A.\"Content\", 1, 2)) from ATC1 A"
				+ " inner join OIGE D on D.\"AtcEntry\" = A.\"AbsEntry\" where A.\"FileExt\" = 'jpg' and D.\"DocEntry\" = " + lastDoc));
	}

	@Test
	public void cameraBarcodeIsHandedBackToTheScreenThatOpenedIt()
	{
		AboutActivity about = fromMenu(login(), R.id.option_about, AboutActivity.class);
		shadowOf(about).clickMenuItem(R.id.option_barcodeScan);
		Intent scan = shadowOf(about).getNextStartedActivityForResult().intent;
		CameraScanActivity camera = Robolectric.buildActivity(CameraScanActivity.class, scan).setup().get();

		// The detector tags an overlay with the barcode that it found; the user taps it.
		Barcode barcode = new Barcode();
		// The chained assignment gives the barcode the same raw and display value.
		barcode.rawValue = barcode.displayValue = "4000000000024";
		barcode.format = Barcode.EAN_13;
		View overlay = camera.findViewById(R.id.overlayView1);
		overlay.setTag(barcode);
		overlay.performClick();
		// Tapping the tagged overlay finishes the camera screen at once, with the barcode in its
		// result.
		assertTrue(camera.isFinishing());
		// The camera screen's result is delivered by hand to the about screen that started it. The
		// about screen then shows the barcode.
		shadowOf(about).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		Ui.waitFor(() -> Ui.text(about, R.id.barcodeInfoTextView).contains("4000000000024"));
	}

	@Test
	public void bleScannerIsFoundConnectedAndItsScanReachesCurrentScreen()
	{
		BluetoothDevice scanner = bluetoothDevice("00:11:22:33:44:55");
		BleDevicesActivity devices = tapFoundDevice(scanner);

		// The scanner's side: its scan service, the connection, then a barcode in two chunks.
		BluetoothGatt gatt = shadowOf(scanner).getBluetoothGatts().get(0);
		// The characteristic has the notify property, so scan data reaches the app through
		// onCharacteristicChanged once the service is discovered.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000feea-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("00002aa1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(scanner).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// The row of the device shows connected once the connection change has been handled.
		Ui.waitFor(() -> row(devices, scanner).connectionState == BluetoothGatt.STATE_CONNECTED);

		// The about screen is opened from the devices screen to show that scans reach whichever
		// screen is current, not only the one that connected.
		shadowOf(devices).clickMenuItem(R.id.option_about);
		AboutActivity about = Ui.next(devices, AboutActivity.class);
		// Each chunk is one notification. Idling the main looper for 500 ms lets the queued
		// handling run, and the view must then show the two chunks joined into one barcode.
		for (String chunk : new String[] { "400000", "0000024" }) {
			characteristic.setValue(chunk);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		}
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Ui.waitFor(() -> Ui.text(about, R.id.barcodeInfoTextView).contains("4000000000024"));
	}

	@Test
	public void bleDeviceWithoutTheScanServiceStaysConnected()
	{
		BluetoothDevice device = bluetoothDevice("00:11:22:33:44:66");
		BleDevicesActivity devices = tapFoundDevice(device);
		// A battery service only: the device has no scan service to be notified by.
		shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(new BluetoothGattService(
				UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Without the scan service the connection is kept: the row still reads connected.
		Ui.waitFor(() -> row(devices, device).connectionState == BluetoothGatt.STATE_CONNECTED);
	}

	/** Switches Bluetooth on, with the location permission that scanning needs, and gives the device of the address. */
	private static BluetoothDevice bluetoothDevice(String address)
	{
		// Location permission is granted on the application's shadow before the adapter is
		// enabled.
		shadowOf(App.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter.getRemoteDevice(address);
	}

	/**
	 * Opens the Bluetooth devices screen from the menu, lets its scan find the device and taps its
	 * row. The screen also lists the device that an earlier test of this class left connected.
	 */
	private static BleDevicesActivity tapFoundDevice(BluetoothDevice device)
	{
		BleDevicesActivity devices = fromMenu(login(), R.id.option_bluetooth, BleDevicesActivity.class);
		// Every registered scan callback gets a result for the device, with an RSSI of -40, so the
		// screen lists the device as found.
		for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
		// The row is chosen by its BleDevice wrapping this very BluetoothDevice.
		Ui.click(devices, (BleDevice d) -> d.bluetoothDevice.equals(device));
		return devices;
	}

	private static BleDevice row(BleDevicesActivity devices, BluetoothDevice device)
	{
		// Finds the shown list entry for the device. Fn.find is used for the lookup, so the caller
		// reads the current state of that row.
		return Fn.find(Ui.<BleDevice>shown(devices), d -> d.bluetoothDevice.equals(device));
	}

	@Test
	public void bluetoothSwitchedOffIsReported()
	{
		// Bluetooth is switched off before the screen opens, so the screen reports it in a dialog
		// at once.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		BleDevicesActivity devices = fromMenu(login(), R.id.option_bluetooth, BleDevicesActivity.class);
		assertTrue(Ui.dialogText().contains(devices.getString(R.string.error_bluetooth_disabled)));
	}

	@Test
	public void idleSessionIsWarnedThenLoggedOut()
	{
		// With a timeout of one minute, the warning comes after 60 s without interaction and names
		// 20 seconds. The logout follows after 20 more seconds, when the menu leads to the login
		// screen and no login is stored.
		Settings.get().options.loginTimeoutMinutes = 1;
		MainMenuActivity menu = login();
		// The user interaction marks the start of the idle time that the looper then advances.
		menu.onUserInteraction();
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(Ui.dialogText().contains(menu.getString(R.string.alert_logout_imminent, 20)));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		Ui.next(menu, LoginActivity.class);
		assertNull(RuntimeStorage.get().getLogin());
	}

	@Test
	public void businessPartnerIsFoundByPartOfItsNameAndPicked()
	{
		login();
		CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class).setup().get();
		// Typing part of a name narrows the list. The list is filled asynchronously, so the test
		// waits until exactly one partner remains.
		Ui.type(customers, R.id.filterEditText, "corner");
		AdapterView<?> list = customers.findViewById(R.id.listView);
		Ui.waitFor(() -> list.getAdapter().getCount() == 1);
		// Tapping the only row finishes the picker with the partner in its result intent, under
		// the BUSINESS_PARTNER key.
		list.performItemClick(null, 0, 0);
		BusinessPartner picked = new IntentDecoder(shadowOf(customers).getResultIntent()).getModel(BusinessPartnersActivity.BUSINESS_PARTNER);
		assertEquals("C20000", picked.code);
	}
}
