/*
 * Uses IgnQuantityInputActivity for production receipts but turns off coating batch generation.
 */
package de.cyletix.wms.ui.ipn;

import de.cyletix.wms.ui.ign.IgnQuantityInputActivity;

@SuppressWarnings("WeakerAccess")
public class IpnQuantityInputActivity extends IgnQuantityInputActivity {

	@Override
	protected boolean generateCoatingBatches() {
		return false;
	}
}
