/*
 * Concrete line of an IttDoc that only forwards its arguments, so AbstractIttLine turns the batch
 * number into a batch.
 */
package de.cyletix.wms.models.itt;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Warehouse;

public class IttLine extends AbstractIttLine<IttDoc> {
	public IttLine(/* @Nullable */ Item item, double quantity, Warehouse defaultFromWhs, /* @Nullable */ String lastUsedBatchNumber) {
		super(item, quantity, defaultFromWhs, lastUsedBatchNumber);
	}
}
