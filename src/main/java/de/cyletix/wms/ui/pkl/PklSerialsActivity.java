/*
 * Serial number selection for a picking line, booked as a stock exit. It works with existing
 * serials, turns on picking support in the generic serials screen, and won't finish while the
 * remaining quantity is negative.
 */
package de.cyletix.wms.ui.pkl;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineSerialsActivity;
import de.cyletix.wms.ui.util.Alert;

import java.util.List;

public class PklSerialsActivity extends LineSerialsActivity<LineSerialsActivity.State> {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingSerials() {
        return true;
    }

    @Override
    protected boolean supportPicking() {
        return true;
    }

    @Override
    public void finishWithItems(List<Serial> items) {
        // A negative remaining quantity shows an alert and keeps the screen open; only zero or
        // more lets the base class return the serials.
        if (getRemainingQuantity() < 0) {
            Alert.show(this, R.string.error_input_over_qty_expected);
        }
        else {
            super.finishWithItems(items);
        }
    }

}
