/*
 * Picking screen that assigns a line's quantity to bin locations as a stock exit, built on the
 * generic line-locations screen. Each location's assigned quantity is kept in the unit the user is
 * entering, so the expected quantity shown per location is in that same unit. Finishing is refused
 * while the remaining quantity is negative.
 */
package de.cyletix.wms.ui.pkl;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.LineLocationsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class PklLocationsActivity extends LineLocationsActivity {

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        // Under the POOL profile the location can't be changed from the header: the picker button
        // is hidden and the code field is disabled.
        if (Profile.prof == Profile.POOL) {
            header.locationButton.setVisibility(View.GONE);
            header.locationCodeEditText.setEnabled(false);
        }
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected void setLocationQuantity(Location location, double quantity, Unit unit) {
        // The stored assigned quantity is converted from the location's current unit into the
        // newly chosen unit before the base class records the new quantity.
        location.assignedQuantity = Unit.convert(location.assignedQuantity, location.unit, unit);
        super.setLocationQuantity(location, quantity, unit);
    }

    @Override
    protected double getLocationExpectedQuantity(Location location, Unit selectedUnit) {
        // The expected quantity is the assigned quantity re-expressed in whichever unit is
        // selected, so it does not depend on the unit currently stored on the location.
        return Unit.convert(location.assignedQuantity, location.unit, selectedUnit);
    }

    @Override
    protected void finishWithItems(List<Location> items) {
        // A negative remaining quantity shows an alert and keeps the screen open; zero or more
        // passes the items on to the base class.
        if (getRemainingQuantity() < 0) {
            Alert.show(this, R.string.error_input_over_qty_expected);
        }
        else {
            super.finishWithItems(items);
        }
    }

}
