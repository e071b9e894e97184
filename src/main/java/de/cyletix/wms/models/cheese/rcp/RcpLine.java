package de.cyletix.wms.models.cheese.rcp;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.itt.AbstractIttLine;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.util.Util;

public class RcpLine extends AbstractIttLine<RcpDoc> {
    /**
     * Create a new line based on the information of an existing ITT line.
     * Assumes ITT lines only uses one batch for its entire quantity.
     */
    public RcpLine(IttLine line) {
        // The super constructor gets quantity 0. init then stores the real quantity either in the
        // batch or in the line.
        super(line.item, 0, line.warehouse, line.lastUsedBatch);
        // The batch number is empty here, so the ITT batch survives only as lastUsedBatch.
        init(line.quantity, "");
    }

    /**
     * @param item      Received item
     * @param quantity  Received quantity
     * @param warehouse Received warehouse
     */
    public RcpLine(Item item, double quantity, Warehouse warehouse, String batchNumber, String lastUsedBatch) {
        super(item, 0, warehouse, lastUsedBatch);
        init(quantity, batchNumber);
    }

    /**
     * Items 5019, 5020 and 5021 receive a fake batch.
     *
     * @return <code>true</code> if this item should receive a fake batch
     */
    public boolean fakeRcpBatches() {
        // Item codes are compared as exact strings, so item.code must not be null.
        return item.code.equals("5019") || item.code.equals("5020") || item.code.equals("5021");
    }

    /**
     * {@inheritDoc}
     * <p>
     * Also true for items that receive a fake batch, even if the item is
     * no batch-wise managed item.
     */
    @Override
    public boolean useBatches() {
        return super.useBatches() || fakeRcpBatches();
    }

    /**
     * Stores the quantity in a single batch if batches are used,
     * otherwise directly in the line.
     */
    private void init(double quantity, String batchNumber) {
        // This must run after the super constructor, because useBatches reads item. When batches
        // are used, exactly one batch is added.
        if (useBatches()) {
            Batch batch = new Batch();
            batch.item = item;
            batch.warehouse = warehouse;
            batch.batchNumber = batchNumber;
            // When batches are used, the quantity lives only in the batch and the quantity field
            // stays 0.
            batch.setAssignedQuantity(quantity);
            batch.unit = item.unitStock;
            batches.add(batch);
        } else {
            this.quantity = quantity;
        }
    }

    /**
     * Get the one Batch object used to fake information about batches or serials.
     */
    public Batch getBatch() {
        // Call this only while useBatches() is true. Only then has init added the single batch.
        return batches.get(0);
    }

    @Override
    public Object[][] writableNodes() {
        return Util.arrayConcat(Object[].class,
                super.writableNodes(),
                new Object[][]{
                        {"batchNumber", useBatches() ? getBatch().getBatchNumber() : null}
                }
        );
    }

    @Override
    public double getQuantity() {
        // Reads from the same place init wrote to. Getter and setter must use the same
        // useBatches() test.
        if (useBatches()) {
            return getBatch().getAssignedQuantity();
        } else {
            return quantity;
        }
    }

    @Override
    public void setQuantity(double quantity) {
        if (useBatches()) {
            getBatch().setAssignedQuantity(quantity);
        } else {
            this.quantity = quantity;
        }
    }

}
