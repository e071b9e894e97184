/*
 * Lists a transfer line's serial numbers and lets each one get its own destination location. Each
 * row shows source and destination, falling back to the line's warehouses when a serial has no
 * location. When the line uses destination locations, tapping a serial stores its index in state
 * and opens the location picker for the destination warehouse. The result becomes that serial's
 * destination.
 */
package de.cyletix.wms.ui.wtr;

import android.app.Activity;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.ui.generic.LineSerialsActivity;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

public class WtrSerialsActivity extends LineSerialsActivity<WtrSerialsActivity.State> {

	/**
	 * Request code for the destination location picker.
	 */
	private final int REQUEST_LOCATION_TO = genInt();

	@Override
	protected Class<?> getStateClass() {
		return State.class;
	}

	@Override
	protected TransactionType getTransactionType() {
		return TransactionType.InternalEntry;
	}

	@Override
	protected void prepareView(ListItemView<LineViews, Serial> view) {
		super.prepareView(view);

		LineViews v = view.views;
		Serial s = view.item;
		Location location = s.location;
		Warehouse warehouse = line.warehouse;
    // Shows the warehouse name when the serial has no source location; the destination side below
    // does the same.
    String locationFrom = location != null ? location.code : warehouse.displayString();
		Location locationToEntry = s.locationTo;
		Warehouse warehouseTo = line.warehouseTo;
    String locationTo = locationToEntry != null ? locationToEntry.code : warehouseTo.displayString();
    v.locationTextView.setVisibility(View.VISIBLE);
    v.locationTextView.setText(getString(R.string.wtr_serials_text_location, locationFrom, locationTo));
	}

	@Override
	protected void onItemClick(int pos, View view, int index, Serial item) {
		// Taps do nothing for lines without destination locations.
		if (line.useLocationsTo()) {
			// Stored in state so onActivityResult knows which serial the picked location belongs
			// to.
			state.itemSelectedForLocationSelection = index;
			startActivityForResult(new IntentEncoder(this, LocationsActivity.class)
					.put("item", line.item)
					.put("warehouse", line.warehouseTo)
					.put("transaction type", TransactionType.InternalEntry)
					.finish(), REQUEST_LOCATION_TO);
			Toast.showLong(this, R.string.line_serials_toast_select_location_to);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder i) {
		// The superclass sees every result first; only an OK result for REQUEST_LOCATION_TO is
		// handled here.
		super.onActivityResult(requestCode, resultCode, i);
		
		if (requestCode == REQUEST_LOCATION_TO && resultCode == Activity.RESULT_OK) {
			LocationStock m = i.getModel("location");
			Serial s = getItem(state.itemSelectedForLocationSelection);
			// Only the location part of the returned stock is kept, as one piece of the serial's
			// item in its stock unit. The hint toast is then dismissed.
			s.locationTo = new Location(m.location);
			s.locationTo.item = s.item;
			s.locationTo.unit = s.item.unitStock;
			s.locationTo.assignedQuantity = 1;
			refreshList();
			Toast.cancelCurrent();
		}
	}

	@Override
	protected boolean useExistingSerials() {
		return true;
	}

	/**
	 * Index of the serial waiting for a destination location.
	 */
	static class State extends LineSerialsActivity.State {
		int itemSelectedForLocationSelection;
	}
}
