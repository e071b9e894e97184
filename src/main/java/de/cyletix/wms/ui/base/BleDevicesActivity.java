/*
 * Scans for Bluetooth LE devices that advertise one service UUID, lists them, and lets the user
 * connect or disconnect one through the shared GattClient. onResume checks that Bluetooth is on
 * and location permission is granted, then starts a scan. onPause stops it, and each scan also
 * stops itself after 30 seconds. Scanner callbacks are posted to the main loop before they change
 * the list. Connection changes reported through the GattClient listener update each row's
 * connectionState, which prepareView turns into a background colour and a progress bar.
 */
package de.cyletix.wms.ui.base;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.BleDevice;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.GattClient;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.List;

public class BleDevicesActivity
extends ListActivity<ListActivity.State<BleDevice>, BleDevice, BleDevicesActivity.ListItemViews>
{
	/**
	 * The only scan filter, so only devices advertising this service UUID are listed.
	 */
	private static final String EyoyoDiscoveryService = "0000fee7-0000-1000-8000-00805f9b34fb";
	/**
	 * Request code that onRequestPermissionsResult matches; other codes go to the superclass.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;

	/**
	 * Shared client that owns the GATT connection; this activity installs its own listener on it.
	 */
	private final GattClient gattClient = GattClient.get();
	/**
	 * Kept because a method reference is a new object each time it is evaluated, so onDestroy
	 * needs this exact instance to tell whether it is still installed.
	 */
	private GattClient.ConnectionStateListener connectionStateListener;
	/**
	 * Pending 30-second auto-stop; startScan cancels it so an older timer cannot end a newer scan
	 * early.
	 */
	private AsyncHandle<?> stopScanHandle;

	private BluetoothLeScanner bluetoothLeScanner;
	/**
	 * Set once the permission dialog has answered; after that, missing permission closes the
	 * screen with an error instead of asking again.
	 */
	private boolean askedPermission;

	@Override
	public void onCreate(IntentDecoder intentDecoder)
	{
		super.onCreate(intentDecoder);
		views.topButton.setVisibility(View.VISIBLE);
		views.topButton.setText(R.string.ble_devices_button_refresh);

		gattClient.connectionStateListener = this::onConnectionStateChange;
		connectionStateListener = gattClient.connectionStateListener;
	}

	@Override
	protected void onDestroy()
	{
		// Only clear the listener if no newer instance has replaced it in the meantime.
		if(gattClient.connectionStateListener == connectionStateListener)
		{
			gattClient.connectionStateListener = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// A missing manager or a disabled adapter shows an alert that finishes the activity.
		if(manager != null && manager.getAdapter().isEnabled())
		{
			//Is null if bluetooth is disabled.
			this.bluetoothLeScanner = manager.getAdapter().getBluetoothLeScanner();
			// Scanning only starts once ACCESS_FINE_LOCATION is granted.
			if(Util.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				startScan();
			}
			else
			{
				if(!askedPermission)
				{
					Util.askPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_LOCATION);
				}
				else
				{
					Alert.show(this, R.string.error_bluetooth_permission, this::finish);
				}
			}
		}
		else
		{
			Alert.show(this, R.string.error_bluetooth_disabled, this::finish);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scanner stays null when Bluetooth was off, so there is nothing to stop.
		if(bluetoothLeScanner != null)
		{
			//Stop scanner since we have lost the foreground.
			stopScan();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if(requestCode != PERMISSION_REQUEST_LOCATION)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Recorded even when the activity is inactive, so the next onResume either starts the scan
		// or shows the permission error.
		this.askedPermission = true;

		if(isActive())
		{
			// An empty result array, as from a cancelled request, counts as a denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				//Permission granted. Start scan.
				startScan();
			}
			else
			{
				//Permission denied show error and close activity.
				Alert.show(this, R.string.error_bluetooth_permission, this::finish);
			}
		}
	}

	@Override
	public void onClickTopButton(View view)
	{
		//Restart scan.
		startScan();
	}

	private void startScan()
	{
		//Reset everything.
		if(stopScanHandle != null) stopScanHandle.tryCancel();
		// Stopping first means restarting does not register the same callback twice; clearing
		// drops entries from the previous scan.
		bluetoothLeScanner.stopScan(scanCallback);
		clearItems();

		//Add the current device.
		if(gattClient.getCurrentDevice() != null)
		{
			// The connected device is listed first and marked connected, so it can be disconnected
			// even if the scan never reports it.
			BleDevice bleDevice = new BleDevice();
			bleDevice.bluetoothDevice = gattClient.getCurrentDevice();
			bleDevice.connectionState = BluetoothGatt.STATE_CONNECTED;
			addItem(bleDevice);
		}
		refreshList();

		//Filter for devices.
		List<ScanFilter> filters = new ArrayList<>(1);
		filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(EyoyoDiscoveryService)).build());
		// Report delay 0 delivers each result at once through onScanResult instead of in batches.
		ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0);

		startTopButtonProgressDisplay();
		bluetoothLeScanner.startScan(filters, builder.build(), scanCallback);

		// Auto-stop after 30,000 ms; the handle lets a restart cancel it.
		stopScanHandle = Async.runOnMainLoop(30_000L, this::stopScan);
	}

	private void stopScan()
	{
		// Called by the timer, by onPause and before connecting; it ends the button progress and
		// the scan.
		endTopButtonProgressDisplay(null);
		bluetoothLeScanner.stopScan(scanCallback);
	}

	private final ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(final int callbackType, final ScanResult result)
		{
			// Posted to the main loop so every list change happens there.
			Async.runOnMainLoop(() -> BleDevicesActivity.this.onScanResult(callbackType, result));
		}

		@Override
		public void onScanFailed(final int errorCode)
		{
			Async.runOnMainLoop(() -> BleDevicesActivity.this.onScanFailed(errorCode));
		}
	};

	private void onScanFailed(int errorCode)
	{
		Alert.show(this, R.string.error_bluetooth_scan, errorCode);
	}

	private void onScanResult(int callbackType, ScanResult result)
	{
		// A new BleDevice holding only the scanned device is used as the indexOf probe and, when
		// no entry equals it, is the item added.
		BleDevice dummyEquals = new BleDevice();
		dummyEquals.bluetoothDevice = result.getDevice();
		int index = getItems().indexOf(dummyEquals);
		// Devices advertise repeatedly, so a match type can report the same device many times; the
		// index check stops duplicates. For example, a second report for a listed device finds
		// index 0 and adds nothing.
		switch(callbackType)
		{
		case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
		case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
			if(index == -1)
			{
				addItem(dummyEquals);
				refreshList();
			}
			break;
		// A lost match removes the row only if it is listed.
		case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
			if(index != -1)
			{
				removeItem(index);
				refreshList();
			}
			break;
		}
	}

	@Override
	protected void onItemClick(int position, View view, int id, BleDevice item)
	{
		// A reference comparison with the current device: tapping the connected row disconnects
		// it, and the row shows disconnecting until the listener reports the new state.
		if(item.bluetoothDevice == gattClient.getCurrentDevice())
		{
			//Disconnect.
			gattClient.disconnect();
			item.connectionState = BluetoothGatt.STATE_DISCONNECTING;
			refreshList();
		}
		else
		{
			// Tapping another row stops the scan, drops any current connection and resets every
			// row before marking this one as connecting.
			stopScan();
			gattClient.disconnect();
			for(BleDevice bleDevice : getItems())
			{
				bleDevice.connectionState = BluetoothGatt.STATE_DISCONNECTED;
			}
			item.connectionState = BluetoothGatt.STATE_CONNECTING;
			refreshList();
			// gattClient is the GATT callback, so state changes for this device reach
			// onConnectionStateChange through the listener; autoConnect is false.
			item.bluetoothDevice.connectGatt(this, false, gattClient);
		}
	}

	/**
	 * Rows are matched by address, so the new state also reaches a row whose BluetoothDevice is a
	 * different object for the same device.
	 */
	private void onConnectionStateChange(BluetoothDevice bluetoothDevice, int status, int newState)
	{
		for(BleDevice bleDevice : getItems())
		{
			if(bleDevice.bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress()))
			{
				bleDevice.connectionState = newState;
			}
		}
		refreshList();

		//If status is not ok and the device is disconnected assume the connection failed.
		if(status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED)
		{
			Alert.show(this, R.string.error_bluetooth_connect);
		}
	}

	@Override
	protected int listItemLayout()
	{
		return R.layout.list_item_ble_device;
	}

	@Override
	protected ListItemViews makeListItemViews()
	{
		return new ListItemViews();
	}

	@Override
	protected void prepareView(ListItemView<ListItemViews, BleDevice> view)
	{
		ListItemViews views = view.views;
		BleDevice item = view.item;

		views.addressTextView.setText(item.bluetoothDevice.getAddress());
		String name = item.bluetoothDevice.getName();
		// Devices without a name show only their address.
		if(Str.empty(name))
		{
			views.nameTextView.setVisibility(View.GONE);
		}
		else
		{
			views.nameTextView.setVisibility(View.VISIBLE);
			views.nameTextView.setText(name);
		}

		// Connected is green, a pending connect or disconnect is yellow with a spinner, and any
		// other state is plain.
		switch(item.connectionState)
		{
		case BluetoothGatt.STATE_CONNECTED:
			view.setBackgroundResource(R.color.green);
			views.progressBar.setVisibility(View.GONE);
			break;
		case BluetoothGatt.STATE_DISCONNECTING:
		case BluetoothGatt.STATE_CONNECTING:
			view.setBackgroundResource(R.color.yellow);
			views.progressBar.setVisibility(View.VISIBLE);
			break;
		default:
			view.setBackgroundResource(R.color.transparent);
			views.progressBar.setVisibility(View.GONE);
			break;
		}
	}

	static class ListItemViews extends ViewsDeclarator
	{
		private TextView addressTextView;
		private TextView nameTextView;
		private ProgressBar progressBar;
	}
}
