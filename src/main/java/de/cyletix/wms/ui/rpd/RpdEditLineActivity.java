/*
 * Configures line editing for Rpd: the item choice is limited by the PURCHASE filter and only
 * existing items are used. Batch, serial and location details go to the matching Rpd screens.
 */
package de.cyletix.wms.ui.rpd;

import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.prr.PrrDoc;
import de.cyletix.wms.models.prr.PrrLine;
import de.cyletix.wms.ui.generic.EditLineActivity;

public class RpdEditLineActivity extends EditLineActivity<EditLineActivity.State<PrrLine>, PrrDoc, PrrLine> {

    @Override
    protected ItemFilter getItemFilter() {
        return ItemFilter.PURCHASE;
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return RpdBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return RpdSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return RpdLocationsActivity.class;
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }
}
