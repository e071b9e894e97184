package de.cyletix.wms.ui.ige;

import de.cyletix.wms.ui.generic.EditBatchActivity;

/**
 * Allows to refine information about formerly selected existing batches.
 */
public class IgeEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {

    /**
     * Only batches that already exist in stock can be refined, matching IgeBatchesActivity.
     */
    @Override
    protected boolean useExistingBatches() {
        return true;
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return IgeLocationsActivity.class;
    }

}
