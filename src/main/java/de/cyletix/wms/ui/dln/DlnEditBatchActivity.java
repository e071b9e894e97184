/*
 * Batch editor for delivery lines that offers only existing batches and adds locations through
 * DlnLocationsActivity.
 */
package de.cyletix.wms.ui.dln;

import de.cyletix.wms.ui.generic.EditBatchActivity;

public class DlnEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {

    @Override
    protected Class<?> getAddLocationsActivity() {
        return DlnLocationsActivity.class;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
    }

}
