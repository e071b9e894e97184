/*
 * Quantity input for transfer request lines: it reports itself as a transfer module and defines no
 * transaction type. Asking for one, which location handling would need, throws.
 */
package de.cyletix.wms.ui.wtq;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.ui.generic.QuantityInputActivity;

public class WtqQuantityInputActivity extends QuantityInputActivity <WtqLine> {

    @Override protected TransactionType getTransactionType() { throw new UnsupportedOperationException("Locations in transfer request not supported."); }

    @Override protected boolean isTransferModule() { return true; }

    @Override protected boolean useExistingItems() { return false; }
}
