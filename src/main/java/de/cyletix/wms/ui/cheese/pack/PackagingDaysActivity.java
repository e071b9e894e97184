/*
 * Fills the list with the working days Monday to Friday of three weeks and opens the item list for
 * a tapped day. The weeks run from the week before the current one (or before the coming one on a
 * weekend) to the week after.
 */
package de.cyletix.wms.ui.cheese.pack;

import android.view.View;

import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.ui.cheese.AbstractDaysActivity;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Calendar;

public class PackagingDaysActivity extends AbstractDaysActivity {

    protected void onCreate(IntentDecoder i) {
        super.onCreate(i);

        Calendar cal = Calendar.getInstance();

        // Move to the Monday of the current week, or to the following Monday on a weekend.
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 2); // Saturday -> Monday
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1); // Sunday -> Monday
        } else {
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }

        // Go back one week.
        cal.add(Calendar.WEEK_OF_YEAR, -1);

        // Three weeks of five days give 15 entries. On a Saturday, for example, the jump to the
        // next Monday and one week back make the list start with the week just ended.
        for (int week = 0; week < 3; week++) {
            for (int day = 0; day < 5; day++, cal.add(Calendar.DAY_OF_MONTH, 1)) {
                addItem(new Day(cal));
            }
            cal.add(Calendar.DAY_OF_MONTH, 2); // Saturday -> Monday
        }
    }

    @Override
    protected void onItemClick(int position, View listItem, int index, Day model) {
        // Passes the chosen Day on to PackagingItemsActivity.
        startActivity(new IntentEncoder(this, PackagingItemsActivity.class)
                .put(PackagingItemsActivity.DAY, model)
                .finish());
    }
}
