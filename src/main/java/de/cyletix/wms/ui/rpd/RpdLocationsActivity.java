/*
 * Sets Exit as the transaction type for choosing line locations in Rpd.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineLocationsActivity;

public class RpdLocationsActivity extends LineLocationsActivity {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }
}
