/*
 * Quantity entry for Prq lines, booked as an Entry transaction, with useExistingItems returning
 * false.
 */
package de.cyletix.wms.ui.prq;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.prq.PrqLine;
import de.cyletix.wms.ui.generic.QuantityInputActivity;

public class PrqQuantityInputActivity extends QuantityInputActivity<PrqLine> {

	@Override
	protected TransactionType getTransactionType() {
		return TransactionType.Entry;
	}

	@Override
	protected boolean useExistingItems() {
		return false;
	}
}
