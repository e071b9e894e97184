/*
 * Shows one maintenance task so an execution of it can be recorded, or shows an already recorded
 * execution read-only. onCreate fills the header from the Task in the intent. For an Execution it
 * then locks the date, time, employee and comment fields; for a new one it prepares the employee
 * choices. In both cases it loads the check lines. handleTaskLines builds one row per line
 * according to the task type's line kind and maps each line to its input view in lineViews;
 * selection lines then wait for their value list before commit is enabled again. On commit the
 * inputs are validated and copied into a new Execution, the line values are read back from
 * lineViews, and the execution is sent; the screen closes after the success alert.
 */
package de.cyletix.wms.ui.mtpn;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.IntervalType;
import de.cyletix.wms.models.mtpn.LineType;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.models.mtpn.TaskLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class MtpnExecutionActivity extends BaseActivity<BaseActivity.State> {

    /**
     * Intent key under which the Task or Execution model is passed.
     */
    public static final String TASK = "task";

    private Views views;

    private Task task;
    /**
     * Input view of each line, filled in handleTaskLines and read back in onClickCommitButton;
     * lookups depend on TaskLine equality.
     */
    private final HashMap<TaskLine, View> lineViews = new HashMap<>();
    private boolean descriptionIsSingleLine = true;
    /**
     * Placeholder shown as the first spinner entry; a selection equal to it counts as no choice.
     */
    private String spinnerEmptyString = "";

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        setContentView(R.layout.activity_mtpn_execution);
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());

        spinnerEmptyString = getString(R.string.spinner_placeholder);

        // An Execution passed here is also a Task, and the instanceof checks below send it down
        // the read-only path.
        task = decoder.getModel(TASK);

        views.objectCodeTextView.setText(task.object.getMTObjectDisplayCode());
        views.objectNameTextView.setText(task.object.getMTObjectName());
        views.taskTypeTextView.setText(task.type.name);
        views.taskNameTextView.setText(task.name);
        if (Str.nonempty(task.description)) {
            // Whether a present description gets a title is a resource setting; without a
            // description, the title and text are both hidden.
            if (getResources().getBoolean(R.bool.mtpn_task_description_title_visible))
            views.descriptionTitleTextView.setVisibility(View.VISIBLE);
            else
                views.descriptionTitleTextView.setVisibility(View.GONE);
            views.descriptionTextView.setText(task.description);
        } else {
            views.descriptionTitleTextView.setVisibility(View.GONE);
            views.descriptionTextView.setVisibility(View.GONE);
        }

        String nextExecution = task.nextExecutionDate != null ? DF.format(task.nextExecutionDate) : "";
        // The time is appended only for TimeOfDay tasks; other interval types show the date alone.
        if (task.intervalType == IntervalType.TimeOfDay && task.nextExecutionTime != null)
            nextExecution += " " + DF.formatTime(task.nextExecutionTime);
        views.nextExecutionTextView.setText(getString(R.string.mtpn_execution_text_due_date, nextExecution));

        final Login login = RuntimeStorage.get().getLogin();

        // A recorded execution is shown as saved: its fields become non-focusable and
        // non-clickable, and the commit button is hidden.
        if (task instanceof Execution) {
            Execution execution = (Execution) task;
            views.dateEditText.setText(DF.format(execution.date));
            views.dateEditText.setFocusable(false);
            views.dateEditText.setClickable(false);
            views.timeEditText.setText(DF.formatTime(execution.time));
            views.timeEditText.setFocusable(false);
            views.timeEditText.setClickable(false);
            views.employeeSpinner.setSingleItem(execution.employee);
            if (execution.employee2 != null) {
                views.employee2TitleTextView.setVisibility(View.VISIBLE);
                views.employee2Spinner.setVisibility(View.VISIBLE);
                views.employee2Spinner.setSingleItem(execution.employee2);
            } else {
                views.employee2TitleTextView.setVisibility(View.GONE);
                views.employee2Spinner.setVisibility(View.GONE);
            }
            views.commentsEditText.setText(execution.comments);
            views.commentsEditText.setFocusable(false);
            views.commentsEditText.setClickable(false);
            views.commitButton.setVisibility(View.GONE);

            startLinesProgressDisplay();
            B1IO.in().getMtpnExecutionLines(execution,
                    MtpnExecutionActivity.this::handleTaskLines,
                    MtpnExecutionActivity.this::endLinesProgressDisplay);
        } else {
            views.dateEditText.setText(DF.format(task.nextExecutionDate));
            views.timeEditText.setText(DF.formatTime(task.nextExecutionTime));
            // The placeholder comes first, then the responsible employees, so a spinner left
            // untouched fails validation on commit.
            final List<String> employees = new ArrayList<>(task.responsibleEmployees.size() + 1);
            employees.add(spinnerEmptyString);
            employees.addAll(task.responsibleEmployees);
            // A personal login is fixed to its own user id; only a device login lets the user
            // choose among the task's responsible employees.
            if (!login.isDevice()) {
                views.employeeSpinner.setSingleItem(login.userId);
            } else {
                views.employeeSpinner.setItems(employees, null);
            }

            // The same list, placeholder included, serves the second employee when the task needs
            // two.
            if (task.needsTwoEmployees) {
                views.employee2TitleTextView.setVisibility(View.VISIBLE);
                views.employee2Spinner.setVisibility(View.VISIBLE);
                views.employee2Spinner.setItems(employees, null);
            } else {
                views.employee2TitleTextView.setVisibility(View.GONE);
                views.employee2Spinner.setVisibility(View.GONE);
            }

            startLinesProgressDisplay();
            B1IO.in().getMtpnTaskLines(task,
                    MtpnExecutionActivity.this::handleTaskLines,
                    MtpnExecutionActivity.this::endLinesProgressDisplay);
        }
    }

    /**
     * Commit stays disabled while lines load, so an execution is never built before its lines
     * exist.
     */
    private void startLinesProgressDisplay() {
        views.commitButton.setEnabled(false);
        views.linesProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * On a load error the exception is reported with finish passed as the follow-up, closing the
     * screen, because the form cannot be completed without its lines.
     */
    private void endLinesProgressDisplay(final Exception e) {
        views.commitButton.setEnabled(true);
        views.linesProgressBar.setVisibility(View.GONE);
        if (e != null)
            reportException(e, this::finish);
    }

    private void handleTaskLines(final List<TaskLine> lines) {
        // LinkedHashSet to remove duplicate values but keep order
        final LinkedHashSet<TaskLine> tempSet = new LinkedHashSet<>(lines);

        // These deduplicated lines are what onClickCommitButton iterates, so each line yields one
        // row and one execution line.
        task.lines.addAll(tempSet);

        for (final TaskLine line : tempSet) {
            // All lines use the task type's single line kind, so every row in linesLayout comes
            // from the same layout.
            switch (task.type.lineType) {
                case Text:
                    final View viewText = View.inflate(this, R.layout.mtpn_task_line_text, null);
                    views.linesLayout.addView(viewText);
                    final TextView nameTextView = viewText.findViewById(R.id.nameTextView);
                    final EditText valueEditText = viewText.findViewById(R.id.valueEditText);
                    nameTextView.setText(line.name);
                    lineViews.put(line, valueEditText);

                    // A line with a preset value shows it and is made read-only.
                    if (line.value != null) {
                        valueEditText.setText((String)line.value);
                        valueEditText.setFocusable(false);
                        valueEditText.setClickable(false);
                    }
                    break;

                case Checkbox:
                    final View viewCheckbox = View.inflate(this, R.layout.mtpn_task_line_checkbox, null);
                    views.linesLayout.addView(viewCheckbox);
                    final CheckBox checkBox = viewCheckbox.findViewById(R.id.checkBox);
                    checkBox.setText(line.name);
                    lineViews.put(line, checkBox);

                    if (line.value != null) {
                        checkBox.setChecked((Boolean)line.value);
                        checkBox.setFocusable(false);
                        checkBox.setClickable(false);
                    }
                    break;

                case Selection:
                    final View viewSelection = View.inflate(this, R.layout.mtpn_task_line_selection, null);
                    views.linesLayout.addView(viewSelection);
                    final TextView nameTextView2 = viewSelection.findViewById(R.id.nameTextView);
                    final Spinner<String> spinner = viewSelection.findViewById(R.id.valueSpinner);
                    nameTextView2.setText(line.name);
                    lineViews.put(line, spinner);

                    // Without a preset value, the spinner gets its items later from
                    // handleTaskLineValues.
                    if (line.value != null) {
                        spinner.setSingleItem((String)line.value);
                    }
                    break;

                default:
                    Util.error("Unknown TaskLine type.");
            }
        }

        // The edit texts of text lines are added to the form's own fields and handed to the base
        // activity together.
        if (task.type.lineType == LineType.Text) {
            final List<EditText> editTexts = views.getEditTexts();
            for (int i = 0 ; i < views.linesLayout.getChildCount() ; i++) {
                final EditText editText = views.linesLayout.getChildAt(i).findViewById(R.id.valueEditText);
                editTexts.add(editText);
            }
            setAllEditTexts(editTexts);
        }

        // Selection rows of a new execution need the allowed values, so the progress display stays
        // on until handleTaskLineValues ends it. Recorded executions already show their stored
        // choice.
        if (task.type.lineType == LineType.Selection && !(task instanceof Execution))
            B1IO.in().getMtpnTaskLineValues(task.type, MtpnExecutionActivity.this::handleTaskLineValues,
                    MtpnExecutionActivity.this::endLinesProgressDisplay);
        else
            endLinesProgressDisplay(null);
    }

    private void handleTaskLineValues(final List<String> values) {
        // The placeholder is inserted at index 0 of the received list, and that one list then
        // serves every selection row.
        values.add(0, spinnerEmptyString);
        endLinesProgressDisplay(null);
        // Every child of linesLayout is a selection row here, since only Selection tasks reach
        // this method.
        for (int i = 0 ; i < views.linesLayout.getChildCount() ; i++) {
            @SuppressWarnings("unchecked")
            final Spinner<String> spinner = views.linesLayout.getChildAt(i).findViewById(R.id.valueSpinner);
            spinner.setItems(values, spinnerEmptyString);
        }
    }

    public void onClickDescriptionTextView(View view) {
        // Each tap toggles the description between one line and its full text.
        descriptionIsSingleLine = !descriptionIsSingleLine;
        views.descriptionTextView.setSingleLine(descriptionIsSingleLine);
    }

    public void onClickCommitButton(View view) {

        // Changing a recorded execution is refused for device logins and for any user other than
        // its first employee.
        if (task instanceof Execution) {
            Execution execution = (Execution) task;
            final Login login = RuntimeStorage.get().getLogin();
            if (login.isDevice() || !login.userId.equals(execution.employee)) {
                Alert.show(this, R.string.mtpn_execution_alert_cannot_edit);
                return;
            }
        }

        final Date date =  DF.parse(views.dateEditText);
        final Date time =  DF.parseTime(views.timeEditText);
        final String employee = views.employeeSpinner.getSelectedItem();
        // Without a second employee, employee2 is an empty string and is sent as such.
        final String employee2 = task.needsTwoEmployees ?  views.employee2Spinner.getSelectedItem() : "";
        final String comments = views.commentsEditText.getText().toString();

        // Rejects an unparsable or missing date or time, a missing first employee, and a
        // placeholder left in either employee spinner.
        if (date == null ||
            time == null ||
            employee.isEmpty() ||
            employee.equals(spinnerEmptyString) ||
            employee2.equals(spinnerEmptyString)) {
            Alert.show(this, R.string.error_inputs);
            return;
        }

        // -1 marks a new execution; a recorded one keeps its id.
        final int id = task instanceof Execution ? ((Execution)task).id : -1;
        final Execution execution = new Execution(id, task, date, time, employee, employee2, comments);

        // Line values are written into the TaskLine objects themselves, which the execution shares
        // with the task.
        for (final TaskLine line : task.lines) {
            execution.lines.add(line);
            switch (task.type.lineType) {
                case Text:
                    final EditText editText = (EditText) lineViews.get(line);
                    // A line without a mapped view becomes null text, or false for a checkbox.
                    line.value = editText != null ? editText.getText().toString() : null;
                    break;
                case Checkbox:
                    final CheckBox checkBox = (CheckBox) lineViews.get(line);
                    line.value = checkBox != null && checkBox.isChecked();
                    break;
                case Selection:
                    @SuppressWarnings("unchecked") final Spinner<String> spinner = (Spinner<String>) lineViews.get(line);
                    line.value = spinner != null ? spinner.getSelectedItem() : null;
                    // A selection left on the placeholder aborts the commit with an input error
                    // before anything is sent.
                    if (line.value != null && line.value.equals(spinnerEmptyString)) {
                        Alert.show(this, R.string.error_inputs);
                        return;
                    }
                    break;

                default:
                    Util.error("Unknown TaskLine type.");
            }
        }

        // Called before the send starts, so it runs whatever the send's outcome.
        task.updateNextExecution(execution);

        // Commit stays disabled while sending, so a second tap cannot start another send.
        startCommitProgressDisplay();
        B1IO.out().sendMtpnExecution(execution,
                MtpnExecutionActivity.this::handleSuccess,
                MtpnExecutionActivity.this::handleException);
    }

    private void handleSuccess() {
        endCommitProgressDisplay();
        // finish is passed as the alert's follow-up action, so the screen closes from the success
        // alert.
        Alert.show(this, R.string.alert_transfer_done, this::finish);
    }

    private void handleException(final Exception e) {
        // On failure the form stays open with commit enabled again, so the user can retry.
        endCommitProgressDisplay();
        reportException(e);
    }

    private void startCommitProgressDisplay() {
        views.commitButton.setEnabled(false);
        views.commitProgressBar.setVisibility(View.VISIBLE);
    }

    private void endCommitProgressDisplay() {
        views.commitButton.setEnabled(true);
        views.commitProgressBar.setVisibility(View.GONE);
    }

    /**
     * Holder for the layout's views, filled by init(this) in onCreate; linesLayout receives the
     * inflated line rows.
     */
    private static class Views extends ViewsDeclarator {

        TextView objectCodeTextView;
        TextView objectNameTextView;
        TextView taskTypeTextView;
        TextView taskNameTextView;
        TextView descriptionTitleTextView;
        TextView descriptionTextView;
        TextView nextExecutionTextView;
        EditText dateEditText;
        EditText timeEditText;
        Spinner<String> employeeSpinner;
        TextView employee2TitleTextView;
        Spinner<String> employee2Spinner;
        EditText commentsEditText;
        ProgressBar linesProgressBar;
        LinearLayout linesLayout;
        Button commitButton;
        ProgressBar commitProgressBar;

    }


}
