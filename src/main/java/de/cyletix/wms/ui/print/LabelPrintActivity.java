/*
 * Lets the user pick an item, and optionally a batch or serial and a location, then prints one
 * label for that selection. Each pick comes from a list screen (routed back by request code to
 * onActivityResult) or from a scanned barcode, and goes into the shared State and the matching
 * text field through the receive methods. updateViewVisibilities shows the batch row or the serial
 * row depending on the current item's flags. onResume reloads the printer-host and template
 * spinners from PrintSettings and ExternalStorage, and print hands the selection to LabelPrinter.
 */
package de.cyletix.wms.ui.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.label.LabelInput;
import de.cyletix.wms.print.label.LabelPrinter;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.base.LabelsActivity;
import de.cyletix.wms.ui.base.PrintSettingsActivity;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.itm.SerialsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

public class LabelPrintActivity extends BaseActivity<LabelPrintActivity.State> {

	/**
	 * Codes come from genInt for each instance; onActivityResult compares them to tell which
	 * picker returned.
	 */
	private final int REQUEST_ITEM = genInt(), REQUEST_BATCH = genInt(), REQUEST_SERIAL = genInt(), REQUEST_LOCATION = genInt();

	private Views views;

	@Override
	protected Class<?> getStateClass() {
		return State.class;
	}

	@Override
	protected void onCreate(IntentDecoder intent) {
		super.onCreate(intent);

		setContentView(R.layout.activity_label_print);

		views = new Views().init(this);

		setAllEditTexts();

		views.itemCodeButton.setOnClickListener(v -> startActivityForResult(new Intent(this, ItemsActivity.class), REQUEST_ITEM));

		// Gets the current item, which may be null; the button is only visible once an item with
		// batches is chosen.
		views.batchNumberButton.setOnClickListener(
				v -> startActivityForResult(
						new IntentEncoder(this, BatchesActivity.class)
								.put("item", state.item)
								.finish(),
						REQUEST_BATCH
				));

		views.serialNumberButton.setOnClickListener(
				v -> startActivityForResult(
						new IntentEncoder(this, SerialsActivity.class)
								.put("item", state.item)
								.finish(),
						REQUEST_SERIAL
				));

		// Item and batch are passed as they stand, so either may be null here.
		views.locationCodeButton.setOnClickListener(
				v -> startActivityForResult(
						new IntentEncoder(this, LocationsActivity.class)
								.put("item", state.item)
								.put("batch", state.batch)
								.finish(),
						REQUEST_LOCATION
				));

		views.printButton.setOnClickListener(v -> print());
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);

		// Recomputes the batch and serial rows from the restored item so they match it.
		updateViewVisibilities();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume, so changes made in PrintSettingsActivity (opened from the menu)
		// take effect on return; the host row exists only for the ZPL method.
		if (PrintSettings.get().method == PrintSettings.Method.Zpl) {
			views.zplHostTextView.setVisibility(View.VISIBLE);
			views.zplHostSpinner.setVisibility(View.VISIBLE);

			views.zplHostSpinner.setItems(PrintSettings.get().zplHosts);
		} else {
			views.zplHostTextView.setVisibility(View.GONE);
			views.zplHostSpinner.setVisibility(View.GONE);
		}

		// Also reloaded on resume, so templates managed through LabelsActivity appear without
		// restarting this screen.
		views.labelTemplateSpinner.setItems(ExternalStorage.get().getLabelNames());
	}

	private void updateViewVisibilities() {
		// Hides both groups first, then shows at most one; an item with both hasBatches and
		// hasSerials gets only the batch row, because batches are checked first.
		views.batchNumberTextView.setVisibility(View.GONE);
		views.batchNumberEditText.setVisibility(View.GONE);
		views.batchNumberButton.setVisibility(View.GONE);

		views.serialNumberTextView.setVisibility(View.GONE);
		views.serialNumberEditText.setVisibility(View.GONE);
		views.serialNumberButton.setVisibility(View.GONE);

		if (state.item != null) {
			if (state.item.hasBatches) {
				views.batchNumberTextView.setVisibility(View.VISIBLE);
				views.batchNumberEditText.setVisibility(View.VISIBLE);
				views.batchNumberButton.setVisibility(View.VISIBLE);
			} else if (state.item.hasSerials) {
				views.serialNumberTextView.setVisibility(View.VISIBLE);
				views.serialNumberEditText.setVisibility(View.VISIBLE);
				views.serialNumberButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled or failed picker leaves the state and fields unchanged.
		if (resultCode != RESULT_OK) return;

		if (requestCode == REQUEST_ITEM) {
			receiveItem(intent.getModel("item"));
		} else if (requestCode == REQUEST_BATCH) {
			receiveBatch(intent.getModel("batch"));
		} else if (requestCode == REQUEST_SERIAL) {
			receiveSerial(intent.getModel("serial"));
		} else if (requestCode == REQUEST_LOCATION) {
			// The location picker returns a LocationStock under the key "location"; only its
			// location is kept.
			LocationStock locationStock = intent.getModel("location");
			receiveLocation(locationStock.location);
		}
	}

	private void receiveItem(Item item) {
		if (item == null) return;

		// Choosing a new item leaves any batch, serial and location already in state as they were.
		state.item = item;
		views.itemCodeEditText.setText(item.code);

		updateViewVisibilities();
	}

	private void receiveBatch(Batch batch) {
		if (batch == null) return;

		state.batch = batch;
		views.batchNumberEditText.setText(batch.batchNumber);
	}

	private void receiveSerial(Serial serial) {
		if (serial == null) return;

		state.serial = serial;
		views.serialNumberEditText.setText(serial.serialNumber);
	}

	private void receiveLocation(Location location) {
		if (location == null) return;

		state.location = location;
		views.locationCodeEditText.setText(location.code);
	}

	private void print() {
		// Only the item is required; batch, serial and location go to the printer as null when not
		// chosen.
		if (state.item == null) {
			Alert.show(this, R.string.error_input_item);
			return;
		}

		// For any method other than ZPL the host is null.
		String zplHost = PrintSettings.get().method == PrintSettings.Method.Zpl ? views.zplHostSpinner.getSelectedItem() : null;

		String labelTemplateId = views.labelTemplateSpinner.getSelectedItem();

		showProgressDialog();

		// dismissProgressDialog is the callback given to LabelPrinter, and it is what closes the
		// dialog opened just above.
		LabelPrinter labelPrinter = new LabelPrinter(this, this::dismissProgressDialog);
		// The first two LabelInput arguments are null; the rest are the current selections, with 1
		// passed for both the printer's count argument and the input's last value.
		labelPrinter.print(zplHost, labelTemplateId, 1, new LabelInput(null, null, state.item, state.batch, state.serial, state.location, 1));
	}

	@Override
	public void handleRawTextBarcode(String rawText) {
		// A scan is first tried as a location, whatever else is set. Otherwise it fills the first
		// missing field in the order item, then batch (for batch items), then serial (for serial
		// items). Example: an item with batches is chosen and no batch yet, so the text is matched
		// as a batch number. When nothing is missing, a non-location scan does nothing.
		Location location = B1IO.in().getLocation(rawText);

		if (location != null) { // Location.
			receiveLocation(location);

		} else if (state.item == null) { // Item.
			showProgressDialog();

			// Only the first matching barcode's item is used; on an error the callback just closes
			// the dialog.
			B1IO.in().getBarcodes(rawText, barcodes -> {
				dismissProgressDialog();

				if (barcodes.isEmpty()) {
					Alert.show(this, R.string.error_not_found_barcode);
					return;
				}

				receiveItem(barcodes.get(0).item);

			}, this::dismissProgressDialog);

		} else if (state.item.hasBatches && state.batch == null) { // Batch.
			showProgressDialog();

			B1IO.in().getBatchStock(state.item.code, batchStocks -> {
				dismissProgressDialog();

				// The batch number must equal the scanned text exactly, searched only within this
				// item's batch stock.
				BatchStock batchStock = Fn.find(batchStocks, b -> b.batch.batchNumber.equals(rawText));

				if (batchStock == null) {
					Alert.show(this, R.string.error_not_found_batch_number);
					return;
				}

				receiveBatch(batchStock.batch);

			}, this::dismissProgressDialog);

		} else if (state.item.hasSerials && state.serial == null) { // Serial.
			showProgressDialog();

			B1IO.in().getSerial(state.item.code, rawText, serial -> {
				dismissProgressDialog();

				if (serial == null) {
					Alert.show(this, R.string.error_not_found_serial_number);
					return;
				}

				receiveSerial(serial);

			}, this::dismissProgressDialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_print, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.option_labels) {
			startActivity(new Intent(this, LabelsActivity.class));
			return true;

		} else if (item.getItemId() == R.id.option_printSettings) {
			startActivity(new Intent(this, PrintSettingsActivity.class));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the current selections; getStateClass tells the base class to use this type, and
	 * restore goes through onRestoreState.
	 */
	static class State extends BaseActivity.State {

		private Item item;
		private Batch batch;
		private Serial serial;
		private Location location;
	}

	/**
	 * Filled by init(this) in onCreate, before any listener or visibility code touches these
	 * fields.
	 */
	private static final class Views extends ViewsDeclarator {

		private TextView zplHostTextView;
		private Spinner<String> zplHostSpinner;

		private Spinner<String> labelTemplateSpinner;

		private EditText itemCodeEditText;

		private Button itemCodeButton;

		private TextView batchNumberTextView;

		private TextView batchNumberEditText;

		private Button batchNumberButton;

		private TextView serialNumberTextView;

		private TextView serialNumberEditText;

		private Button serialNumberButton;

		private EditText locationCodeEditText;

		private Button locationCodeButton;

		private Button printButton;
	}
}
