/*
 * Location picker for IGN lines, bound to the Entry transaction type.
 */
package de.cyletix.wms.ui.ign;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineLocationsActivity;

public class IgnLocationsActivity extends LineLocationsActivity {
    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }
}
