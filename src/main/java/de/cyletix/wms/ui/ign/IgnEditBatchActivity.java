/*
 * Batch editor for IGN lines that creates new batches rather than selecting existing ones, using
 * IgnLocationsActivity for locations.
 */
package de.cyletix.wms.ui.ign;

import de.cyletix.wms.ui.generic.EditBatchActivity;

public class IgnEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {
    @Override
    protected boolean useExistingBatches() {
        return false;
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return IgnLocationsActivity.class;
    }
}
