/*
 * Configures serial number entry for Rpd lines as an Exit transaction that uses only existing
 * serials.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineSerialsActivity;

public class RpdSerialsActivity extends LineSerialsActivity<LineSerialsActivity.State> {

    @Override
    protected boolean useExistingSerials() {
        return true;
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

}
