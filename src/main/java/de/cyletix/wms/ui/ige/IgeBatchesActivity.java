/*
 * Configures the generic line-batches screen for IGE lines. It uses the exit transaction type and
 * lets the user pick only among existing batches. Each batch is refined in IgeEditBatchActivity,
 * and bin locations are assigned in IgeLocationsActivity.
 */
package de.cyletix.wms.ui.ige;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineBatchesActivity;

/**
 * Allows to assign existing batch stocks to an IGE line.
 */
public class IgeBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return IgeEditBatchActivity.class;
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return IgeLocationsActivity.class;
    }

}
