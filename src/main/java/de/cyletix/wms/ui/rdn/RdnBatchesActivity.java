/*
 * Sets up the generic batch screen for Rdn lines as an Entry transaction with useExistingBatches
 * off, using RdnLocationsActivity to add locations and RdnEditBatchActivity to edit a batch.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineBatchesActivity;

public class RdnBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {
    @Override
    protected Class<?> getAddLocationsActivity() { return RdnLocationsActivity.class; }

    @Override
    protected Class<?> getListItemEditorActivityClass() { return RdnEditBatchActivity.class; }

    @Override
    protected TransactionType getTransactionType() { return TransactionType.Entry; }

    @Override
    protected boolean useExistingBatches() { return false; }
}
