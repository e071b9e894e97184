/*
 * Wraps one calendar day with its week of year, a Monday-based weekday number and a weekday name
 * read from the app's string resources. Instances are built from a Calendar. Equality uses only
 * week of year and weekday, and isToday relies on this when it compares against a Day built from
 * the current time.
 */
package de.cyletix.wms.models.cheese.plan;

import android.content.Context;

import de.cyletix.wms.R;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class Day implements Model {
    public final Date date;
    public final int weekOfYear;
    public final int dayOfWeek;
    public final String name;

    public Day(Calendar cal) {
        this.date = cal.getTime();
        // Week numbering follows the passed calendar's own first-day-of-week and minimal-days
        // settings.
        this.weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);

        // App.app must already hold a Context before any Day is built, since the weekday names are
        // read from it.
        Context ctx = App.app;
        // Calendar numbers Sunday as 1 and Saturday as 7. The switch renumbers the days Monday 1
        // through Sunday 7, so a Calendar Sunday (1) becomes 7.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY -> {
                dayOfWeek = 1;
                name = ctx.getString(R.string.day_monday);
            }
            case Calendar.TUESDAY -> {
                dayOfWeek = 2;
                name = ctx.getString(R.string.day_tuesday);
            }
            case Calendar.WEDNESDAY -> {
                dayOfWeek = 3;
                name = ctx.getString(R.string.day_wednesday);
            }
            case Calendar.THURSDAY -> {
                dayOfWeek = 4;
                name = ctx.getString(R.string.day_thursday);
            }
            case Calendar.FRIDAY -> {
                dayOfWeek = 5;
                name = ctx.getString(R.string.day_friday);
            }
            case Calendar.SATURDAY -> {
                dayOfWeek = 6;
                name = ctx.getString(R.string.day_saturday);
            }
            case Calendar.SUNDAY -> {
                dayOfWeek = 7;
                name = ctx.getString(R.string.day_sunday);
            }
            // A Calendar never yields a value that reaches this branch. It still assigns both
            // final fields so that every path sets them.
            default -> {
                Util.error("Cannot happen!");
                dayOfWeek = 7;
                name = "";
            }
        }
    }

    public boolean isToday() {
        return this.equals(new Day(Calendar.getInstance()));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Day day = (Day) o;
        // Year and time of day are not compared, so the Monday of week 5 in two different years
        // counts as equal; hashCode uses the same two values.
        return weekOfYear == day.weekOfYear && dayOfWeek == day.dayOfWeek;
    }

    @Override
    public int hashCode() {
        return Objects.hash(weekOfYear, dayOfWeek);
    }
}
