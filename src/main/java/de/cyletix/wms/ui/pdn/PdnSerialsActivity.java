/*
 * Serial-number screen for a Pdn line that uses TransactionType.Entry and returns false from
 * useExistingSerials.
 */
package de.cyletix.wms.ui.pdn;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineSerialsActivity;

public class PdnSerialsActivity extends LineSerialsActivity<LineSerialsActivity.State> {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }

    @Override
    protected boolean useExistingSerials() {
        return false;
    }

}
