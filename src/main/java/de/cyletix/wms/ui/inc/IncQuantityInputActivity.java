/*
 * Quantity input screen for incoming goods lines, configured for entries, that can hide batch
 * fields and can require a location before finishing. When the line uses generated batches, the
 * batch fields are hidden. Both finish paths, succeedFinish and finishWithBatch, run
 * applyLocationInput first. That step may move the line to the warehouse of the typed location,
 * and only when it succeeds does the superclass finish. Serials are built from the typed fields
 * and checked only for duplicates within the line.
 */
package de.cyletix.wms.ui.inc;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.ui.generic.QuantityInputActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.text.DateFormat;
import java.util.Date;

public class IncQuantityInputActivity extends QuantityInputActivity<IncLine> {

  /**
   * Short date-and-time formatter whose text becomes the batch number for generated batches; its
   * output follows the device locale.
   */
  private static final DateFormat DateTimeDF = DateFormat
      .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  @Override
  protected void onPostCreate() {
    super.onPostCreate();

    // With generated batches no real batch data is entered, so the picker and the date, attribute
    // and detail fields are hidden and the hint carries the notice.
    if (state.line.useFakeBatches()) {
      views.batchNumberInputLayout.setHint(R.string.inc_batches_hint_notice);
      views.batchNumberButton.setVisibility(View.GONE);
      views.batchDatesLayout.setVisibility(View.GONE);
      views.batchAttr1InputLayout.setVisibility(View.GONE);
      views.batchAttr2InputLayout.setVisibility(View.GONE);
      views.batchDetailsInputLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected boolean shouldDisplayStockInfo() {
    return false;
  }

  @Override
  protected TransactionType getTransactionType() {
    return TransactionType.Entry;
  }

  @Override
  protected boolean useExistingItems() {
    return false;
  }

  @SuppressWarnings("SimplifiableIfStatement")
  private boolean locationInputNeeded() {
    // Location entry is required exactly when the line's current warehouse has locations.
    if (!state.line.warehouse.hasLocations) return false;

    return true;
  }

  @Override
  protected void afterChangeWarehouse() {
    super.afterChangeWarehouse();

    // This override only makes the location layout visible; it does not hide it when the new
    // warehouse has no locations.
    if (locationInputNeeded())
      views.locationLayout.setVisibility(View.VISIBLE);
  }

  @Override
  protected void succeedFinish() {
    if (applyLocationInput()) super.succeedFinish();
  }

  /**
   * Returns true when no location is needed or the typed code resolves; an empty or unknown code
   * calls failFinish and returns false so callers stop.
   */
  private boolean applyLocationInput() {
    if (locationInputNeeded()) {
      final String locationCode = views.locationCodeEditText.getText().toString();
      if (Str.empty(locationCode)) {
        failFinish(R.string.error_input_location);
        return false;
      }

      final Location location = B1IO.in().getLocation(locationCode);
      if (location == null) {
        failFinish(R.string.error_not_found_location);
        return false;
      }

      {
        // The location decides the warehouse, so a code from another warehouse moves the line
        // there; a copy of the location is stored and given the line's item and unit.
        state.line.warehouse = location.warehouse;
        state.line.location = new Location(location);
        state.line.location.item = state.line.item;
        state.line.location.unit = state.line.unit;
      }
    }
    return true;
  }

  @Override
  protected void tryAddSerialNumber(String serialNumber, final String manufacturerNumber, String lotNumber, String details,
                                    final String filmWidth, final String filmLength, final String filmHeight, final Runnable nextAction) {
    // A serial number already on this line is rejected with an alert, and nextAction is not run.
    if (Fn.exists(state.line.serials, s -> s.serialNumber.equals(serialNumber))) {

      Alert.show(this, R.string.error_input_serial_duplicate);
      return;
    }

    Serial serial = new Serial();
    serial.item = state.line.item;
    serial.warehouse = state.line.warehouse;
    serial.serialNumber = serialNumber;
    serial.manufacturerNumber = manufacturerNumber;
    serial.lotNumber = lotNumber;
    serial.details = details;
    serial.filmWidth = filmWidth;
    serial.filmLength = filmLength;
    serial.filmHeight = filmHeight;

    addSerial(serial);
    Util.run(nextAction);
  }

  @Override
  protected void finishWithBatch(Batch batch, Location location, double countedQuantity) {
    // Example: a line with generated batches and an empty batch number gets the current date and
    // time, formatted by DateTimeDF, as its number.
    if (state.line.useFakeBatches() && Str.empty(batch.batchNumber))
      batch.batchNumber = DateTimeDF.format(new Date());

    batch.setCountedQuantity(countedQuantity);
    // The batch is appended before location validation; if applyLocationInput fails, the removal
    // below undoes exactly this append so a retry does not add it twice.
    state.line.batches.add(batch);

    // A passed location sets the line's location and warehouse, but when location input is needed
    // for that warehouse, applyLocationInput replaces both again.
    if (location != null) {
      state.line.location = location;
      state.line.warehouse = location.warehouse;
    }

    if (!applyLocationInput()) {
      state.line.batches.remove(state.line.batches.size() - 1);
      return;
    }
    // Calls the superclass directly, because this class's succeedFinish would validate the
    // location a second time.
    super.succeedFinish();
  }

}
