/*
 * Sets up the generic serial-number screen for entry transactions. Serials are typed in rather
 * than picked from existing ones. Under the GSVT profile, the header's button for generating a
 * serial is shown.
 */
package de.cyletix.wms.ui.ign;

import android.view.View;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.LineSerialsActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

public class IgnSerialsActivity extends LineSerialsActivity<LineSerialsActivity.State> {

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        if (Profile.prof == Profile.GSVT) {
            header.generateSerialButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean useExistingSerials() {
        return false;
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }

}
