/*
 * Fetches the production plan for a window around today and lists each day that has a positive,
 * non-pack-only plan quantity. Tapping a day opens FormBookingActivity with that Day under its DAY
 * key.
 */
package de.cyletix.wms.ui.cheese.form;

import android.content.Intent;
import android.view.View;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.ui.cheese.AbstractDaysActivity;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lets the user pick the day for form booking.
 */
public class FormDaysActivity extends AbstractDaysActivity {

    @Override protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        Calendar calendar = Calendar.getInstance();
        // Going back 6 days and then forward 50 gives a window from six days ago to 44 days ahead.
        calendar.add(Calendar.DATE, -6);
        Date from = calendar.getTime();
        calendar.add(Calendar.DATE, 50);
        Date to = calendar.getTime();

        showProgressDialog();
        B1IO.in().getCheeseProductionPlan(from, to,
                planQuantities -> {
                    // LinkedHashSet drops duplicate days while keeping the order in which they
                    // first appear in the plan.
                    Set<Day> days = new LinkedHashSet<>();
                    for (PlanQuantity quantity : planQuantities) {
                        if (quantity.quantity > 0 && !quantity.packOnly)
                            days.add(quantity.day);
                    }
                    addItems(days);
                    dismissProgressDialog();
                },
                e -> {
                    // On failure, the dialog is closed before the error is reported and the screen
                    // finishes.
                    dismissProgressDialog();
                    reportExceptionAndFinish(e);
                }
        );
    }

    @Override protected void onItemClick(int position, View view, int id, Day item) {
        Intent intent = new IntentEncoder(this, FormBookingActivity.class).put(FormBookingActivity.DAY, item).finish();
        startActivity(intent);
    }

}
