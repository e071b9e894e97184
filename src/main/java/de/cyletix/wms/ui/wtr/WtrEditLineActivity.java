/*
 * Line editor for stock transfers. It shows both the source and target warehouse selectors,
 * relabels the first one as the source, limits items to inventory items, and sends batches,
 * serials and locations to the stock transfer screens.
 */
package de.cyletix.wms.ui.wtr;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.ui.generic.EditLineActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

public class WtrEditLineActivity
        extends EditLineActivity<EditLineActivity.State<WtrLine>, WtrDoc, WtrLine> {

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        // Both warehouse pairs are made visible, since a transfer line names a source and a target
        // warehouse.
        views.warehouseTextView.setVisibility(View.VISIBLE);
        views.warehouseSpinner.setVisibility(View.VISIBLE);
        views.warehouseToTextView.setVisibility(View.VISIBLE);
        views.warehouseToSpinner.setVisibility(View.VISIBLE);

        views.warehouseTextView.setText(getString(R.string.warehouse_from));
    }

    @Override
    protected void afterChangeSelectedWarehouseTo() {
        // The target-location button appears only for lines that use target locations and are
        // neither batch- nor serial-managed. For example, a batch item going into a
        // location-managed target hides it.
        if (state.line.useLocationsTo() && !state.line.useBatches() && !state.line.useSerials()) {
            views.locationsToButton.setVisibility(View.VISIBLE);
        } else {
            views.locationsToButton.setVisibility(View.GONE);
        }
    }

    @Override protected ItemFilter getItemFilter() { return ItemFilter.INVENTORY; }

    @Override protected Class<?> getBatchesActivityClass() { return WtrBatchesActivity.class; }

    @Override protected Class<?> getSerialsActivityClass() { return WtrSerialsActivity.class; }

    @Override protected Class<?> getLocationsActivityClass() { return WtrLocationsActivity.class; }

    @Override protected boolean useExistingItems() { return true; }
}
