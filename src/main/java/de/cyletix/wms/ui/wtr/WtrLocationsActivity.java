/*
 * One locations screen serves both sides of a transfer: the destLocations flag from the superclass
 * picks the title, the transaction type (internal entry for destinations, exit for sources), a
 * prefilled quantity and an over-quantity check.
 */
package de.cyletix.wms.ui.wtr;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineLocationsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class WtrLocationsActivity extends LineLocationsActivity {
	
	
	@Override
	protected void onCreate(IntentDecoder i) {
		super.onCreate(i);
		if (destLocations) {
			setTitle(R.string.wtr_locations_to_title);
		} else {
			setTitle(R.string.wtr_locations_from_title);
		}
	}
	
	@Override
	protected void onPostCreate() {
		super.onPostCreate();
		
		// With no destination entries yet, the quantity field starts with the whole open quantity.
		if (destLocations && getItems().isEmpty()) {
			header.quantityEditText.setText(NF.format(openQuantity));
		}
	}
	
	@Override
	protected TransactionType getTransactionType() {
		return destLocations ? TransactionType.InternalEntry : TransactionType.InternalExit;
	}
	
	@Override
	protected void finishWithItems(List<Location> items) {
		// A negative remaining quantity means more was placed than the line holds, so finishing is
		// refused.
		if (destLocations && getRemainingQuantity() < 0.0) {
			Alert.show(this, R.string.error_input_wtr_over_qty);
		} else {
			super.finishWithItems(items);
		}
	}
}
