/*
 * Serial entry for delivery lines as stock exits, with picking support and a choice among existing
 * serials. In direct packaging mode the header and both buttons are hidden, leaving only the list.
 */
package de.cyletix.wms.ui.dln;

import android.view.View;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.generic.LineSerialsActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

public class DlnSerialsActivity
	extends LineSerialsActivity<LineSerialsActivity.State>
{

	@Override
	protected void onCreate(IntentDecoder decoder)
	{
		super.onCreate(decoder);

		if (Options.opts.dlnPackagingDirect)
		{
			views.headerFrame.setVisibility(View.GONE);
			views.topButton.setVisibility(View.GONE);
			views.bottomButton.setVisibility(View.GONE);
		}
	}


	@Override
	protected TransactionType getTransactionType()
	{
		return TransactionType.Exit;
	}

	@Override
	protected boolean supportPicking()
	{
		return true;
	}

	@Override
	protected boolean useExistingSerials()
	{
		return true;
	}

}
