/*
 * Sets up the generic line editor used from RdnLinesActivity. Its type parameters are DlnDoc and
 * DlnLine, items are limited to ItemFilter.SALES, and useExistingItems is off. Batch, serial and
 * location editing go to the matching Rdn screens.
 */
package de.cyletix.wms.ui.rdn;

import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.ui.generic.EditLineActivity;

public class RdnEditLineActivity extends EditLineActivity<EditLineActivity.State<DlnLine>, DlnDoc, DlnLine> {
    @Override
    protected ItemFilter getItemFilter() { return ItemFilter.SALES; }

    @Override
    protected Class<?> getBatchesActivityClass() { return RdnBatchesActivity.class; }
    @Override
    protected Class<?> getSerialsActivityClass() { return RdnSerialsActivity.class; }
    @Override
    protected Class<?> getLocationsActivityClass() { return RdnLocationsActivity.class; }

    @Override
    protected boolean useExistingItems() { return false; }
}
