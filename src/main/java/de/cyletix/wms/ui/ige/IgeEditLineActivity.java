/*
 * Configures the generic line editor for IGE lines. Items are picked from existing inventory
 * items, and batches, serials and bin locations are edited in the IGE-specific screens. Only under
 * the CHEESE profile does the title change and useSingleBatch return true, which limits the line
 * to one batch.
 */
package de.cyletix.wms.ui.ige;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.EditLineActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

public class IgeEditLineActivity extends EditLineActivity<EditLineActivity.State<IgeLine>, IgeDoc, IgeLine> {

    @Override
    protected void onCreate(IntentDecoder id) {
        super.onCreate(id);
        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.ige_title_cheese);
        }
    }

    @Override
    protected boolean useSingleBatch() {
        return Profile.prof == Profile.CHEESE;
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }

    @Override
    protected ItemFilter getItemFilter() {
        return ItemFilter.INVENTORY;
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return IgeBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return IgeSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return IgeLocationsActivity.class;
    }

}
