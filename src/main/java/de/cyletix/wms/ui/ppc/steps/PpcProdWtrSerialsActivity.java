package de.cyletix.wms.ui.ppc.steps;

import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.wtr.WtrSerialsActivity;

/**
 * Whether existing serial numbers are used depends on the active profile.
 */
public class PpcProdWtrSerialsActivity extends WtrSerialsActivity {

  @Override
  protected boolean useExistingSerials() {
    // With DIAMOND, serial numbers are entered rather than picked from existing ones.
    return Profile.prof != Profile.DIAMOND;
  }
}
