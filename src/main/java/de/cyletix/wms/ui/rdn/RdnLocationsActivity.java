/*
 * Sets up the generic line locations screen for Rdn lines as an Entry transaction.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineLocationsActivity;

public class RdnLocationsActivity extends LineLocationsActivity {
    @Override
    protected TransactionType getTransactionType() { return TransactionType.Entry; }
}
