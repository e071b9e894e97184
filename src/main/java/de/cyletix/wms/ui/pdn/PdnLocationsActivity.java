/*
 * Location screen for a Pdn line, always using TransactionType.Entry.
 */
package de.cyletix.wms.ui.pdn;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineLocationsActivity;

public class PdnLocationsActivity extends LineLocationsActivity {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }

}
