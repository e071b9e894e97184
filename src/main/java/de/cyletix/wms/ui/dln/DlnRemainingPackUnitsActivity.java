/*
 * Lists the pack units still left to pack, taken from the DlnContents passed in the intent,
 * showing each unit's item, batch or serial and remaining quantity. Tapping a unit returns it as
 * the result and closes the screen. There are no add or finish buttons, so picking a unit is the
 * only way to return a result.
 */
package de.cyletix.wms.ui.dln;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.dln.DlnContents;
import de.cyletix.wms.models.dln.DlnPackUnit;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

public class DlnRemainingPackUnitsActivity
	extends ListActivity<ListActivity.State<DlnPackUnit>, DlnPackUnit, DlnRemainingPackUnitsActivity.LineViews>
{

	static class LineViews
		extends ViewsDeclarator
	{
		private TextView itemTextView;
		private TextView batchOrSerialTextView;
		private TextView quantityTextView;
	}


	public static final String REMAINING_CONTENTS = "remaining contents";
	public static final String PACK_UNIT = "pack unit";

	private DlnContents remainingContents;


	@Override
	protected void onCreate(IntentDecoder decoder)
	{
		super.onCreate(decoder);

		views.topButton.setVisibility(View.GONE);
		views.bottomButton.setVisibility(View.GONE);

		remainingContents = decoder.getModel(REMAINING_CONTENTS);
		// The rows are the pack units themselves; their quantities are looked up in
		// remainingContents each time a row is bound.
		addItems(remainingContents.getPackUnits());
	}


	@Override
	protected int listItemLayout()
	{
		return R.layout.list_item_dln_remaining_content;
	}

	@Override
	protected LineViews makeListItemViews()
	{
		return new LineViews();
	}

	@Override
	protected void prepareView(ListItemView<LineViews, DlnPackUnit> itemView)
	{
		LineViews views = itemView.views;
		DlnPackUnit item = itemView.item;

		views.itemTextView.setText(getString(R.string.dln_remaining_contents_text_item, item.item.code, item.item.displayName()));

		// A batch number takes precedence over a serial number when both are set; with neither,
		// the row is hidden.
		if (item.batchNumber != null)
		{
			views.batchOrSerialTextView.setVisibility(View.VISIBLE);
			views.batchOrSerialTextView.setText(item.batchNumber);
		}
		else if (item.serialNumber != null)
		{
			views.batchOrSerialTextView.setVisibility(View.VISIBLE);
			views.batchOrSerialTextView.setText(item.serialNumber);
		}
		else views.batchOrSerialTextView.setVisibility(View.GONE);

		double quantity = remainingContents.get(item);
		// When a pack unit has no unit, null is passed and the quantity is formatted without a
		// unit name.
		String unit = item.unit != null ? item.unit.name : null;
		views.quantityTextView.setText(NF.format(quantity, unit));
	}

	@Override
	protected void onItemClick(int position, View view, int index, DlnPackUnit item)
	{
		setResult(Activity.RESULT_OK, new IntentEncoder().put(PACK_UNIT, item).finish());
		finish();
	}

}
