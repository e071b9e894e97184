package de.cyletix.wms.ui.ige;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineSerialsActivity;

/**
 * Allows to assign existing serials to an IGE line.
 */
public class IgeSerialsActivity extends LineSerialsActivity<LineSerialsActivity.State> {

    /**
     * Serials leave stock, so only serials already in stock can be assigned, as an exit.
     */
    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingSerials() {
        return true;
    }
}
