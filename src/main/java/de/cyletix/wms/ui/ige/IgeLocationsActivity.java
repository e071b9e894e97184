package de.cyletix.wms.ui.ige;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineLocationsActivity;

/**
 * Allows the user to assign the quantity of an item in an IGE line to bin locations. The actual quantity of a line
 * must match the sum of quantities assigned to bins in this list.
 */
public class IgeLocationsActivity extends LineLocationsActivity {

    /**
     * Bin quantities are offered for an exit transaction, since an IGE line removes stock from
     * bins.
     */
    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

}
