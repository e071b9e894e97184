/*
 * Sets up the generic serials screen for Rdn lines as an Entry transaction, with
 * useExistingSerials off.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineSerialsActivity;

public class RdnSerialsActivity extends LineSerialsActivity<LineSerialsActivity.State> {
    @Override
    protected TransactionType getTransactionType() { return TransactionType.Entry; }

    @Override
    protected boolean useExistingSerials() { return false; }
}
