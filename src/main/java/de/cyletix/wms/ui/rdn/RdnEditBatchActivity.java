/*
 * Sets up the generic batch editor for Rdn lines, with useExistingBatches off and
 * RdnLocationsActivity for adding locations.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.ui.generic.EditBatchActivity;

public class RdnEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {
    @Override
    protected Class<?> getAddLocationsActivity() { return RdnLocationsActivity.class; }

    @Override
    protected boolean useExistingBatches() { return false; }
}
