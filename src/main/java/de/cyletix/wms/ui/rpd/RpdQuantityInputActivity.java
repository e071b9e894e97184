/*
 * Configures quantity input for RpdLines as an Exit transaction that is limited to existing items.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.rpd.RpdLine;
import de.cyletix.wms.ui.generic.QuantityInputActivity;

public class RpdQuantityInputActivity extends QuantityInputActivity<RpdLine> {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }

}
