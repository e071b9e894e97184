/*
 * Shows one maintenance object's tasks, followed by the executions recorded for it over the last
 * thirty days, under a header with the object's code and name. onCreate reads the object from the
 * MT_OBJECT extra, and onResume passes it to both fetches. Executions are requested only inside
 * the task callback, so the list is rebuilt once, when both results are available. prepareView
 * tells executions apart from plain tasks with instanceof and colors the row by kind and due date.
 * A click on either kind of row opens MtpnExecutionActivity with that item.
 */
package de.cyletix.wms.ui.mtpn;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.MTObject;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MtpnObjectTasksActivity extends ListActivity<ListActivity.State<Task>, Task, MtpnObjectTasksActivity.ListItemViews> {

    /**
     * Intent extra key for the MTObject. MtpnObjectsActivity uses it both when a row is tapped and
     * when a barcode matches.
     */
    public static final String MT_OBJECT = "mt object";

    private MTObject object;

    @Override
    protected void onCreate(final IntentDecoder intent) {
        super.onCreate(intent);
        // onResume hands this object to both fetches, so it has to be read from the intent here,
        // at creation.
        this.object = intent.getModel(MT_OBJECT);

        final HeaderViews views = new HeaderViews().init(this.views.headerFrame);
        views.objectCodeTextView.setText(object.getMTObjectDisplayCode());
        views.objectNameTextView.setText(object.getMTObjectName());
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_mtpn_object_tasks;
    }

    @Override
    protected void onResume() {
        super.onResume();

        startFetchProgressDisplay();
        // Executions are fetched only after the tasks have arrived, for the span from thirty days
        // ago up to now. If either call fails, the failure callback only ends the progress
        // display, and the items already shown stay in the list.
        B1IO.in().getMtpnTasks(object, tasks ->
                B1IO.in().getMtpnExecutions(object, thirtyDaysAgo(), new Date(),
                        executions -> {
                            endFetchProgressDisplay();
                            handleResults(tasks, executions);
                        }, this::endFetchProgressDisplay), this::endFetchProgressDisplay);
    }

    private void handleResults(final List<Task> tasks, final List<Execution> executions) {
        // Clearing first makes each resume replace the list rather than append to it.
        clearItems();
        // Tasks without a next execution date go to the end
        Collections.sort(tasks, (task1, task2) -> {
            // Worked example: next dates day 3, null and day 1 sort to day 1, day 3, null. Two
            // nulls compare equal, so they keep their relative order.
            if (task1.nextExecutionDate == null && task2.nextExecutionDate == null)
                return 0;
            else if (task1.nextExecutionDate == null)
                return 1;
            else if (task2.nextExecutionDate == null)
                return -1;
            else
                return task1.nextExecutionDate.compareTo(task2.nextExecutionDate);
        });
        addItems(tasks);
        // The sort is keyed on the date field alone. Collections.sort is stable, so executions on
        // the same day keep the order the fetch returned them in.
        Collections.sort(executions, Fn.comparator(execution -> execution.date));
        addItems(executions);
    }

    private Date thirtyDaysAgo() {
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is larger than the int maximum of
        // 2,147,483,647. The L suffix keeps the whole product in long arithmetic.
        return new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_mtpn_object_tasks;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_mtpn_object_task;
    }

    @Override
    protected ListItemViews makeListItemViews() {
        return new ListItemViews();
    }

    @Override
    protected void prepareView(final ListItemView<ListItemViews, Task> view) {
        final ListItemViews views = view.views;
        final Task item = view.item;

        views.taskTypeTextView.setText(item.type.name);
        views.taskNameTextView.setText(item.name);

        // Executions are always shaded green and always show the employee line with the recorded
        // date and time.
        if (item instanceof Execution) {
            final Execution execution = (Execution) item;

            view.setBackgroundResource(R.color.green);
            views.employeeTextView.setVisibility(View.VISIBLE);
            views.dateTextView.setText(
                    String.format(Locale.US, "%s %s", DF.format(execution.date), DF.formatTime(execution.time)));
            views.employeeTextView.setText(getString(R.string.mtpn_tasks_text_employee, execution.employee));
        } else {
            // Date, then optional time. When both are null, the date text ends up empty.
            final StringBuilder dateBuilder = new StringBuilder();

            final Date nextExecutionDate = item.nextExecutionDate;
            if (nextExecutionDate != null) {
                // An overdue day shades the row red and the current day yellow. For later days no
                // background is set here.
                if (Util.compareDays(nextExecutionDate, new Date()) < 0)
                    view.setBackgroundResource(R.color.red);
                else if (Util.compareDays(nextExecutionDate, new Date()) == 0)
                    view.setBackgroundResource(R.color.yellow);
                dateBuilder.append(DF.format(nextExecutionDate));
            }
            if (item.nextExecutionTime != null) {
                dateBuilder.append(" ").append(DF.formatTime(item.nextExecutionTime));
            }

            views.dateTextView.setText(dateBuilder);
            // Responsible employees are joined with ", ", so two employees A and B read "A, B".
            // With none, the employee line is hidden.
            if (!item.responsibleEmployees.isEmpty()) {
                views.employeeTextView.setVisibility(View.VISIBLE);
                final String responsible = TextUtils.join(", ", item.responsibleEmployees);
                views.employeeTextView.setText(getString(R.string.mtpn_tasks_text_responsible, responsible));
            } else {
                views.employeeTextView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onItemClick(final int position, final View view, final int id, final Task item) {
        // The clicked item goes under the "task" key, whether it is a plain task or an execution.
        final Intent intent = new IntentEncoder(this, MtpnExecutionActivity.class)
                .put("task", item)
                .finish();
        startActivity(intent);
    }

    /**
     * Text views of the header layout, bound by init on the header frame in onCreate.
     */
    private static class HeaderViews extends ViewsDeclarator {

        TextView objectCodeTextView;
        TextView objectNameTextView;

    }

    static class ListItemViews extends ViewsDeclarator {

        TextView taskTypeTextView;
        TextView taskNameTextView;
        TextView dateTextView;
        TextView employeeTextView;

    }

}
