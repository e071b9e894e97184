/*
 * Lists four weeks of Monday-to-Friday days, starting with the week before the current or upcoming
 * one. Tapping a day opens that day's planning quantities.
 */
package de.cyletix.wms.ui.cheese.plan;

import android.view.View;

import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.ui.cheese.AbstractDaysActivity;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Calendar;

public class PlanningDaysActivity
	extends AbstractDaysActivity
{
	@Override
	protected void onCreate(IntentDecoder intent)
	{
		super.onCreate(intent);
		
		Calendar calendar = Calendar.getInstance();
		// A weekend moves forward to the coming Monday, and a weekday moves to Monday of its week.
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			calendar.add(Calendar.DATE, 2);
		else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			calendar.add(Calendar.DATE, 1);
		else
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		
		calendar.add(Calendar.WEEK_OF_YEAR, -1);

		final int N_WEEKS = 4;
		final int N_DAYS_PER_WEEK = 5; // num of work days per week
		for (int i = 0; i < N_WEEKS; i ++)
		{
			for (int j = 0; j < N_DAYS_PER_WEEK; j ++)
			{
				addItem(new Day(calendar));
				calendar.add(Calendar.DATE, 1);
			}
			// After five days the calendar is on Saturday, so adding 2 reaches the next Monday.
			calendar.add(Calendar.DATE, 2);
		}
	}

	@Override
	protected void onItemClick(int position, View view, int i, Day day)
	{
		startActivity(new IntentEncoder(this, PlanningQuantitiesActivity.class)
			.put("day", day)
			.finish());
	}
}
