/*
 * Shows every task due on one chosen day together with the executions recorded on that day. The
 * day arrives under DATE. onResume turns it into two consecutive local midnights for the execution
 * fetch, while tasks are fetched in full and then filtered by isSameDay. Executions are requested
 * inside the task callback, so both lists replace the items together. A scanned code opens the
 * single open task for that object, or filters the list when several tasks match.
 */
package de.cyletix.wms.ui.mtpn;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.IntervalType;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MtpnTasksActivity extends ListActivity<ListActivity.State<Task>, Task, MtpnTasksActivity.ListItemViews> {

    /**
     * Intent extra key for the day to browse.
     */
    public static final String DATE = "date";

    private Date date;

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_mtpn_task;
    }

    @Override
    protected void onCreate(final IntentDecoder intent) {
        super.onCreate(intent);

        // onResume passes this date straight to Calendar.setTime, so callers must supply DATE.
        date = intent.getDate(DATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Truncates to local midnight. For a date at 14:30, start is 00:00 of that day and end is
        // 00:00 of the next. Calendar.add carries over month and year ends, so the last day of a
        // month yields the first of the next as end.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final Date start = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        final Date end = calendar.getTime();

        startFetchProgressDisplay();
        B1IO.in().getMtpnTasks(allTasks -> {
                    // Tasks without a next execution date never pass the filter, because isSameDay
                    // rejects null.
                    final List<Task> tasks = Fn.filter(allTasks, task -> isSameDay(task, date));
                    B1IO.in().getMtpnExecutions(start, end,
                            executions -> {
                                endFetchProgressDisplay();
                                handleResults(tasks, executions);
                            }, this::endFetchProgressDisplay);
                },
                this::endFetchProgressDisplay);
    }

    private void handleResults(final List<Task> tasks, final List<Execution> executions) {
        clearItems();
        // After the filter every task has a non-null next date, so unlike the per-object screen no
        // special ordering for null is needed.
        Collections.sort(tasks, Fn.comparator(task -> task.nextExecutionDate));
        addItems(tasks);
        Collections.sort(executions, Fn.comparator(execution -> execution.date));
        addItems(executions);
    }

    private boolean isSameDay(Task task, Date browseDate) {
        return task.nextExecutionDate != null && Util.compareDays(task.nextExecutionDate, browseDate) == 0;
    }

    @Override
    protected ListItemViews makeListItemViews() {
        return new ListItemViews();
    }

    @Override
    protected void prepareView(final ListItemView<ListItemViews, Task> view) {
        final ListItemViews views = view.views;
        final Task item = view.item;

        views.objectCodeTextView.setText(item.object.getMTObjectDisplayCode());
        views.objectNameTextView.setText(item.object.getMTObjectName());
        views.taskTypeTextView.setText(item.type.name);
        views.taskNameTextView.setText(item.name);

        // Reset before the branches below. A task due on a later day sets no color of its own and
        // would otherwise keep the view's previous background.
        view.setBackgroundColor(Color.TRANSPARENT);

        if (item instanceof Execution) {
            view.setBackgroundResource(R.color.green);
            final Execution execution = (Execution) item;
            views.employeeTextView.setVisibility(View.VISIBLE);
            views.employeeTextView.setText(getString(R.string.mtpn_tasks_text_employee, execution.employee));
            views.dateTextView.setText(getString(R.string.mtpn_tasks_text_date_execution, DF.format(execution.date), DF.formatTime(execution.time)));
        } else {
            final StringBuilder dateBuilder = new StringBuilder();
            // The employee line appears only when someone is responsible, with the names joined by
            // ", ".
            if (!item.responsibleEmployees.isEmpty()) {
                views.employeeTextView.setVisibility(View.VISIBLE);
                final String responsible = TextUtils.join(", ", item.responsibleEmployees);
                views.employeeTextView.setText(getString(R.string.mtpn_tasks_text_responsible, responsible));
            } else {
                views.employeeTextView.setVisibility(View.GONE);
            }
            final Date nextExecutionDate = item.nextExecutionDate;
            if (nextExecutionDate != null) {
                if (Util.compareDays(nextExecutionDate, new Date()) < 0)
                    view.setBackgroundResource(R.color.red);
                else if (Util.compareDays(nextExecutionDate, new Date()) == 0)
                    view.setBackgroundResource(R.color.yellow);
                dateBuilder.append(DF.format(nextExecutionDate));
            }

            // The time is appended only for the TimeOfDay interval type. For other interval types
            // only the date is shown.
            if (item.intervalType == IntervalType.TimeOfDay && item.nextExecutionTime != null) {
                dateBuilder.append(" ").append(DF.formatTime(item.nextExecutionTime));
            }
            // The date text goes into the task date string resource rather than being shown bare.
            views.dateTextView.setText(getString(R.string.mtpn_tasks_text_date_task, dateBuilder));
        }
    }

    @Override
    protected void onItemClick(final int position, final View view, final int id, final Task item) {
        startExecutionActivity(item);
    }

    @Override
    public void handleRawTextBarcode(final String carrierCode) {
        // A single pass over the current items finds the first open task whose object barcode
        // equals the scanned code and records whether a second one exists. Executions are skipped.
        Task myTask = null;
        boolean multipleMyTasks = false;

        for (final Task item : getItems()) {
            if (!(item instanceof Execution) && carrierCode.equals(item.object.getMTObjectBarcode())) {
                if (myTask == null) {
                    myTask = item;
                } else {
                    multipleMyTasks = true;
                }
            }
        }

        // Several open tasks for the scanned object: let the user pick one from the filtered list
        if (multipleMyTasks) {
            views.filterEditText.setText(carrierCode);
        } else {
            // Exactly one match opens that task. With no match, nothing happens and no message is
            // shown.
            if (myTask != null) {
                startExecutionActivity(myTask);
            }
        }
    }

    /**
     * Shared by row clicks and barcode hits, so both paths hand the task to MtpnExecutionActivity
     * under the same "task" key.
     */
    private void startExecutionActivity(Task task) {
        final Intent intent = new IntentEncoder(this, MtpnExecutionActivity.class)
                .put("task", task)
                .finish();
        startActivity(intent);
    }

    @Override
    protected boolean hasBarcodeMenuOption() {
        return true;
    }

    static class ListItemViews extends ViewsDeclarator {

        TextView objectCodeTextView;
        TextView objectNameTextView;
        TextView taskTypeTextView;
        TextView taskNameTextView;
        TextView dateTextView;
        TextView employeeTextView;

    }

}
