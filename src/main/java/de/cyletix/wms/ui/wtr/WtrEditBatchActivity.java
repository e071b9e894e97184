/*
 * Batch editor for stock transfers that works on existing batches and adds locations through
 * WtrLocationsActivity.
 */
package de.cyletix.wms.ui.wtr;

import de.cyletix.wms.ui.generic.EditBatchActivity;

public class WtrEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {

    @Override
    protected Class<?> getAddLocationsActivity() {
        return WtrLocationsActivity.class;
    }

    @Override protected boolean useExistingBatches() { return true; }
}
