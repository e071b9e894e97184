/*
 * Enters quantities for delivery lines as stock exits, using existing items and with ACRE cost
 * centers enabled. In the ACRE profile, after the warehouse changes, a visible location field is
 * filled with the configured acreDlnLocation.
 */
package de.cyletix.wms.ui.dln;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.QuantityInputActivity;

public class DlnQuantityInputActivity
	extends QuantityInputActivity<DlnLine>
{

	@Override
	protected TransactionType getTransactionType()
	{
		return TransactionType.Exit;
	}

	@Override
	protected void afterChangeWarehouse()
	{
		super.afterChangeWarehouse();

		if (Profile.prof == Profile.ACRE && views.locationCodeEditText.isShown())
		{
			views.locationCodeEditText.setText(Options.opts.acreDlnLocation);
		}
	}

	@Override
	protected boolean acreCostCentersEnabled()
	{
		return true;
	}

	@Override
	protected boolean useExistingItems()
	{
		return true;
	}

}
