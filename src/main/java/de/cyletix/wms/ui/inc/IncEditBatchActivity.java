/*
 * Sets up the generic batch editor for counting. The edited quantity is read from and written to
 * the batch's counted quantity, and no locations or existing batches are offered.
 */
package de.cyletix.wms.ui.inc;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.ui.generic.EditBatchActivity;

public class IncEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {

    @Override
    protected double getBatchQuantity(Batch batch) {
        return batch.getCountedQuantity();
    }

    @Override
    protected void setBatchQuantity(Batch batch, double qty) {
        batch.setCountedQuantity(qty);
    }

    @Override
    protected boolean useLocations() {
        return false;
    }

    @Override
    protected boolean useExistingBatches() {
        return false;
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return null;
    }
}
