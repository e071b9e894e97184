/*
 * Line editor for deliveries. Items are filtered to sales items, only existing items are offered,
 * and batch, serial and location picking go to the delivery-specific activities.
 */
package de.cyletix.wms.ui.dln;

import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.ui.generic.EditLineActivity;

public class DlnEditLineActivity extends EditLineActivity<EditLineActivity.State<DlnLine>, DlnDoc, DlnLine> {
    @Override
    protected ItemFilter getItemFilter() {
        return ItemFilter.SALES;
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return DlnBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return DlnSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return DlnLocationsActivity.class;
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }
}
