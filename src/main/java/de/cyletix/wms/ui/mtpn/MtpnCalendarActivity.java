/*
 * Shows a month calendar of maintenance work. Task due dates are colored by whether they are past,
 * today or later, and days with recorded executions in the viewed month are marked green. A load
 * runs as a chain: getMtpnTasks feeds handleTasks, which colors task days and then requests
 * executions between fromDate and toDate. The handler for those executions colors their days,
 * records the month in fetchedDates and hides the progress bar. A month change moves the
 * fromDate/toDate window and starts the chain again unless that month is cached, and onResume
 * wipes all caches and colors so that every return reloads. Tapping a day with any task or
 * execution opens the task list for that date, and a scanned barcode opens the tasks of the
 * matched object.
 */
package de.cyletix.wms.ui.mtpn;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MtpnCalendarActivity extends BaseActivity<BaseActivity.State> {

    /**
     * Start instants of months whose tasks and executions have both loaded. A month is added only
     * after its executions arrive, so a failed load leaves it uncached and it is fetched again
     * next time.
     */
    private final List<Date> fetchedDates = new ArrayList<>();
    /**
     * Every task and execution received since the last onResume, kept so onSelectDate can find a
     * day's entries without another request.
     */
    private final List<Task> tasks = new ArrayList<>();
    private final List<Execution> executions = new ArrayList<>();

    private Views views;
    /**
     * Window of the shown month: fromDate is day 1 at 00:00:00.000 and toDate is one month later;
     * both are sent as the range of execution requests.
     */
    private Calendar fromDate;
    private Calendar toDate;
    private CaldroidFragment caldroidFragment;

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        setContentView(R.layout.activity_mtpn_calendar);
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        // Zeroing the time fields keeps fromDate.getTime() identical for the same month, which the
        // fetchedDates.contains check relies on.
        fromDate = Calendar.getInstance();
        fromDate.set(Calendar.DATE, 1);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.SECOND, 0);
        fromDate.set(Calendar.MILLISECOND, 0);

        toDate = Calendar.getInstance();
        // For example, fromDate 1 March 00:00 gives toDate 1 April 00:00.
        toDate.setTime(fromDate.getTime());
        toDate.add(Calendar.MONTH, 1);

        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        // Caldroid months are 1-based while Calendar.MONTH is 0-based, hence the +1.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        // cal.set keeps the current time of day, so both bounds carry that time rather than
        // midnight.
        cal.set(2010, 0, 1);
        args.putSerializable(CaldroidFragment.MIN_DATE, cal.getTime());
        cal.set(2049, 11, 31);
        args.putSerializable(CaldroidFragment.MAX_DATE, cal.getTime());

        args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, true);
        caldroidFragment.setArguments(args);
        // Today's number is drawn in the accent color; handleExecutions applies it again after
        // coloring.
        caldroidFragment.setTextColorForDate(R.color.accent, new Date());

        // The listener only forwards to the activity's private handlers.
        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onChangeMonth(int month, int year) {
                MtpnCalendarActivity.this.onChangeMonth(month, year);
            }

            @Override
            public void onSelectDate(Date date, View view) {
                MtpnCalendarActivity.this.onSelectDate(date, view);
            }
        };
        caldroidFragment.setCaldroidListener(listener);

        final FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.calendarFrame, caldroidFragment);
        t.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing fetchedDates along with the lists and color maps means loadTasksAndExecutions
        // below never skips, so changes made on other screens appear on return; refreshView
        // removes the old colors before the new load.
        fetchedDates.clear();
        tasks.clear();
        executions.clear();
        caldroidFragment.getBackgroundForDateTimeMap().clear();
        caldroidFragment.getTextColorForDateTimeMap().clear();
        caldroidFragment.refreshView();

        loadTasksAndExecutions();
    }

    private void loadTasksAndExecutions() {
        // Date equality is by milliseconds, which works because fromDate is always the first of a
        // month at midnight.
        if (fetchedDates.contains(fromDate.getTime()))
            return;

        startProgressDisplay();
        // If the task request fails, the chain ends here: endProgressDisplay hides the bar and
        // reports the exception, and no execution request is made.
        B1IO.in().getMtpnTasks(this::handleTasks, this::endProgressDisplay);
    }

    private void startProgressDisplay() {
        views.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Serves as the error callback of both requests and, when called with null, as the normal end
     * of a load.
     */
    private void endProgressDisplay(final Exception e) {
        views.progressBar.setVisibility(View.GONE);
        if (e != null)
            reportException(e);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.options_mtpn_calendar, menu);
        return true;
    }

    private void handleTasks(final List<Task> tasks) {
        this.tasks.addAll(tasks);

        for (final Task task : tasks) {
            if (task.nextExecutionDate == null)
                continue;

            final Date executionDate = task.nextExecutionDate;
            Drawable shape;
            int textColor;

            // Compares by day with today: a negative Util.compareDays result paints the day red,
            // zero paints it yellow with accent text, and a positive result paints it blue.
            if (Util.compareDays(executionDate, new Date()) < 0) {
                shape = ContextCompat.getDrawable(this, R.color.red);
                textColor = R.color.black;
            } else if (Util.compareDays(executionDate, new Date()) == 0) {
                shape = ContextCompat.getDrawable(this, R.color.yellow);
                textColor = R.color.accent;
            } else {
                shape = ContextCompat.getDrawable(this, R.color.blue);
                textColor = R.color.black;
            }

            // Several tasks on the same day overwrite each other, so the last such task in the
            // list decides that day's colors.
            caldroidFragment.setBackgroundDrawableForDate(shape, task.nextExecutionDate);
            caldroidFragment.setTextColorForDate(textColor, task.nextExecutionDate);
        }

        caldroidFragment.refreshView();

        // Executions are requested only after the tasks are colored, so handleExecutions can see
        // which days already carry a background.
        B1IO.in().getMtpnExecutions(fromDate.getTime(), toDate.getTime(), this::handleExecutions, this::endProgressDisplay);
    }

    private void handleExecutions(final List<Execution> executions) {
        this.executions.addAll(executions);

        for (final Execution execution : executions) {
            // Caldroid's color maps are keyed by date4j DateTime, so the Date is converted before
            // the lookup.
            DateTime executionDateTime = CalendarHelper.convertDateToDateTime(execution.date);

            // Only mark executions on days that are not already colored by a due task
            if (caldroidFragment.getBackgroundForDateTimeMap().get(executionDateTime) == null) {
                final Drawable blue = ContextCompat.getDrawable(this, R.color.green);
                caldroidFragment.setBackgroundDrawableForDateTime(blue, executionDateTime);
                caldroidFragment.setTextColorForDateTime(R.color.black, executionDateTime);
            }
        }

        // An execution on today without a task may have set black text; this restores today's
        // accent color.
        caldroidFragment.setTextColorForDate(R.color.accent, new Date());
        caldroidFragment.refreshView();

        // The month is marked as fetched only now, after both requests have succeeded.
        fetchedDates.add(fromDate.getTime());

        endProgressDisplay(null);
    }

    /**
     * month arrives 1-based from Caldroid; month 3 sets Calendar.MONTH to 2 (March). Day and time
     * stay at 1 and midnight from onCreate.
     */
    private void onChangeMonth(int month, int year) {
        fromDate.set(Calendar.YEAR, year);
        fromDate.set(Calendar.MONTH, month - 1);

        toDate.setTime(fromDate.getTime());
        toDate.add(Calendar.MONTH, 1);

        loadTasksAndExecutions();
    }

    private void onSelectDate(Date date, View view) {
        // Filters the in-memory lists, so only entries loaded since the last onResume count.
        final List<Task> tasks = Fn.filter(this.tasks, task -> isSameDay(task, date));
        final List<Execution> executions = Fn.filter(this.executions, execution -> isSameDay(execution, date));

        if (tasks.size() <= 0 && executions.size() <= 0) {
            Toast.showShort(MtpnCalendarActivity.this, R.string.mtpn_calendar_toast_no_tasks);
        } else {
            // The tasks screen receives the tapped date, not the filtered lists.
            final Intent intent = new IntentEncoder(this, MtpnTasksActivity.class).put("date", date).finish();
            startActivity(intent);
        }
    }

    private boolean isSameDay(Task task, Date date) {
        // Tasks without a next execution date never match any day.
        return task.nextExecutionDate != null && Util.compareDays(task.nextExecutionDate, date) == 0;
    }

    private boolean isSameDay(Execution execution, Date date) {
        return Util.compareDays(execution.date, date) == 0;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.option_objects) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to an objects screen already in the back stack and
            // finishes the activities above it.
            Intent intent = new Intent(this, MtpnObjectsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleRawTextBarcode(final String value) {
        B1IO.in().getBarcodes(value, barcodes -> {
            if (barcodes.size() > 0) {
                final Intent intent = new IntentEncoder(MtpnCalendarActivity.this, MtpnObjectTasksActivity.class)
                    .put("mt object", barcodes.get(0).item).finish();
                startActivity(intent);
            } else {
                B1IO.in().getMtpnResource(value, resource -> {
                    if (resource != null) {
                        final Intent intent = new IntentEncoder(MtpnCalendarActivity.this, MtpnObjectTasksActivity.class)
                            .put("mt object", resource).finish();
                        startActivity(intent);
                    }
                }, MtpnCalendarActivity.this::reportException);
            }
        }, MtpnCalendarActivity.this::reportException);
    }

    /**
     * Holder for the layout's views, filled by init(this) in onCreate.
     */
    private static class Views extends ViewsDeclarator {

        FrameLayout calendarFrame;
        ProgressBar progressBar;

    }

}
