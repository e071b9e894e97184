/*
 * Quantity entry for a purchase order line, booked as a stock entry without using existing items.
 * After GS1 barcode data is applied, the unit may be reset to the item's purchase unit.
 */
package de.cyletix.wms.ui.por;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.QuantityInputActivity;
import de.cyletix.wms.util.gs1.GS1;

public class PorQuantityInputActivity extends QuantityInputActivity<PorLine> {

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

    @Override
    protected void applyGS1Fields(GS1 gs1, Unit unit) {
        super.applyGS1Fields(gs1, unit);
        // If the scan gave no unit, and always under the FOX profile, the spinner is set to the
        // item's purchase unit, overriding whatever the base class selected.
        if (unit == null || Profile.prof == Profile.FOX) {
            views.unitSpinner.setSelectedItem(((PorLine) ((QuantityInputActivity.State) state).line).item.getPurchaseUnit());
        }
    }

}
