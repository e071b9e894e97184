/*
 * Configures the generic batch picker for cheese allocation. It uses an exit transaction and picks
 * from existing batches. Both the add-locations screen and the list-item editor return null.
 */
package de.cyletix.wms.ui.cheese.alloc;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineBatchesActivity;

public class CheeseAllocBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return null;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return null;
    }
}
