/*
 * Configures batch editing for Rpd to use existing batches and to add locations through
 * RpdLocationsActivity.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.ui.generic.EditBatchActivity;

public class RpdEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {
    @Override
    protected Class<?> getAddLocationsActivity() {
        return RpdLocationsActivity.class;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
    }

}
