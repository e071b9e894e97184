/*
 * Sets up quantity input for RdnLine as an Entry transaction, with acreCostCentersEnabled on and
 * useExistingItems off.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.rdn.RdnLine;
import de.cyletix.wms.ui.generic.QuantityInputActivity;

public class RdnQuantityInputActivity extends QuantityInputActivity<RdnLine> {
    @Override
    protected TransactionType getTransactionType() { return TransactionType.Entry; }

    @Override
    protected boolean acreCostCentersEnabled() { return true; }

    @Override
    protected boolean useExistingItems() { return false; }
}
