/*
 * Location picking for delivery lines, run as an exit transaction. With direct packaging on, the
 * header frame and top button are hidden after the base setup.
 */
package de.cyletix.wms.ui.dln;

import android.view.View;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.generic.LineLocationsActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

public class DlnLocationsActivity extends LineLocationsActivity {

    @Override
    protected void onCreate(IntentDecoder d) {
        super.onCreate(d);
        if (Options.opts.dlnPackagingDirect) {
            views.headerFrame.setVisibility(View.GONE);
            views.topButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }
}
