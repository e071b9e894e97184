/*
 * Base for lines of an IttDoc: it passes an item, a quantity and a default source warehouse up to
 * Line, and takes the line name and unit from the item when one is given. A line can carry the
 * last batch used, either passed in directly or built from a batch number by makeBatch before the
 * main constructor runs. isReleaseTransaction always returns false for these lines.
 */
package de.cyletix.wms.models.itt;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Warehouse;

public abstract class AbstractIttLine<D extends IttDoc> extends Line<D> {
	public final /* @Nullable */ Batch lastUsedBatch;

	protected AbstractIttLine(/* @Nullable */ Item item, double quantity, Warehouse defaultFromWhs,
										/* @Nullable */ Batch lastUsedBatch) {
		// A null item gives an empty name and a null unit; the other fixed arguments are the same
		// for every such line.
		super(null, -1, item, item == null ? "" : item.name, null, null, quantity,
				item == null ? null : item.unitStock, null, 1d, defaultFromWhs);
		this.lastUsedBatch = lastUsedBatch;
	}

	protected AbstractIttLine(/* @Nullable */ Item item, double quantity, Warehouse defaultFromWhs, /* @Nullable */ String lastUsedBatchNumber) {
		this(item, quantity, defaultFromWhs, makeBatch(item, lastUsedBatchNumber));
	}

	@Override
	public boolean isReleaseTransaction() {
		return false;
	}

	/**
	 * No batch number means the line has no last used batch; with a null item the batch is still
	 * built, but its item, unit and warehouse stay null.
	 */
	private static /* @Nullable */ Batch makeBatch(/* @Nullable */ Item item, /* @Nullable */ String lastUsedBatchNumber) {
		if (lastUsedBatchNumber == null) {
			return null;
		}

		Batch lastUsedBatch = new Batch();
		lastUsedBatch.item = item;
		lastUsedBatch.batchNumber = lastUsedBatchNumber;
		lastUsedBatch.unit = item == null ? null : item.unitStock;
		lastUsedBatch.warehouse = item == null ? null : item.defaultWarehouse;

		// Only items that need uniquified batch numbers have the given number passed through
		// reverseUniquifiedBatchNumber.
		if (item != null && item.needsUniquifiedBatchNumber()) {
			lastUsedBatch.reverseUniquifiedBatchNumber();
		}

		return lastUsedBatch;
	}
}
