/*
 * Configures the batch list for Rpd lines as an Exit transaction that uses existing batches. It
 * names RpdLocationsActivity for adding locations and RpdEditBatchActivity for editing a batch.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineBatchesActivity;

public class RpdBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {

    @Override
    protected Class<?> getAddLocationsActivity() {
        return RpdLocationsActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return RpdEditBatchActivity.class;
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
    }

}
