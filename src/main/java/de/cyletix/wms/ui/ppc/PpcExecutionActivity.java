/*
 * Runs the execution screen for one production task on a resource. It loads configuration and
 * status history, shows up to five toggle buttons whose clicks post status transitions, and tracks
 * elapsed time against the planned quantity. Startup runs a chain of loader callbacks one after
 * another through initTasks, and buttons, button states and progress are only built once that
 * chain is empty. A click refreshes the status history, may ask for a user, checks the fault and
 * user rules, books the time of the status being left, sends the new status and then runs the
 * configured follow-up step activities in turn. Timed loops started in onResume and cancelled in
 * onPause redraw progress and poll for status changes made elsewhere.
 */
package de.cyletix.wms.ui.ppc;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.ppc.ActionType;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.ButtonConfig;
import de.cyletix.wms.models.ppc.ButtonState;
import de.cyletix.wms.models.ppc.ButtonType;
import de.cyletix.wms.models.ppc.ExecutionStatus;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.models.ppc.TimeType;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.TextInputDialog;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PpcExecutionActivity extends BaseActivity<PpcExecutionActivity.State> {

// -------------------------- ATTRIBUTES --------------------------

    public static final String TASK = "task";

    /**
     * Intent key for the resource handed back to the caller when the user picks another resource
     * outside the DOPA profile.
     */
    public static final String SELECTED_RESOURCE = "selected resource";
    /**
     * Intent key for the list of resources offered in the resource spinner.
     */
    public static final String RESOURCES = "resources";

    public static final String ROUTE_STAGES = "route stages";

// features
    private final int REQUEST_STEP = genInt();

// initialized in onCreate
    private Views views;
    /**
     * The five toggle buttons in fixed order; index i is paired with buttonConfig.get(i)
     * everywhere, so the order must match the configuration order.
     */
    private List<ToggleButton> buttons;
    /**
     * Shared dialog for asking the user's info before a status change; it is set up in onCreate to
     * reject empty input.
     */
    private final TextInputDialog userDialog = new TextInputDialog();

// data
    private PpcTask task;
    private Resource resource;
    /**
     * The full lists hold every configured button or step; the unprefixed lists hold only entries
     * with no route stage or with the task's stage, filtered in initializeButtons.
     */
    private List<ButtonConfig> fullButtonConfig, buttonConfig;
    private List<StepConfig> fullStepConfig, stepConfig;
    /**
     * Document lines loaded at startup; they are passed on to step activities and are searched for
     * a tool line in getPrePressParam.
     */
    private List<PpcLine> lines;
    private String suggestedBatchNumber;

// loops
    private AsyncHandle<Void> updateProgressHandle, refreshStatusHandle;
    /**
     * Loaders still waiting to run during startup; null once completeInit has run, which the loops
     * and the resource listener use as the "initialised" flag.
     */
    private List<Runnable> initTasks;

// -------------------------- OVERRIDE-METHODEN --------------------------

    @Override
    protected Class<?> getStateClass() {
        // Tells the base activity which State subclass to create and keep for this screen.
        return State.class;
    }

    /**
     * Binds the views, reads the task and resources from the intent, then starts the chained
     * loading. Until the chain finishes, buttons, progress and fault spinner stay hidden.
     */
    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        setContentView(R.layout.activity_ppc_execution);

        // init views
        views = new Views().init(this);
        setAllEditTexts(views.getEditTexts());
        views.resourceSpinner.setStringifier(res -> res.name);
        // Five buttons are hard wired; button configurations beyond the fifth are never shown.
        buttons = Arrays.asList(views.button1, views.button2, views.button3, views.button4, views.button5);

        buttons.forEach(b -> b.setVisibility(View.GONE));
        views.faultReasonSpinner.setVisibility(View.GONE);
        views.timeProgressBar.setVisibility(View.GONE);
        views.progressTextView.setVisibility(View.GONE);

        // init basic settings
        userDialog.emptyInputAllowed = false;

        task = decoder.getModel(TASK);
        List<Resource> resources = decoder.getModelList(RESOURCES);
        resource = task.resource;
        views.resourceSpinner.setItems(resources, resource);
        views.resourceSpinner.setOnItemSelectedListener(this::onChangeSelectedResource);

        // The title carries the stage code only when the task belongs to a route stage.
        if (task.stage == null)
            setTitle(getString(R.string.ppc_exec_title, task.docNum));
        else
            setTitle(getString(R.string.ppc_exec_title2, task.docNum, task.stage.code));

        // continue init
        initSequence(() -> {
            // Loader order matters: lines must be loaded before getPrePressParam can look for a
            // tool line, and every loader must call continueInit or the chain stops. Any load
            // error ends the activity through reportExceptionAndFinish, so completeInit never runs
            // after a failure.
            B1IO.in().getPpcButtonConfig(cfg -> {
                fullButtonConfig = cfg;
                continueInit();
            }, this::reportExceptionAndFinish);
        }, () -> {
            B1IO.in().getPpcStepConfig(cfg -> {
                fullStepConfig = cfg;
                continueInit();
            }, this::reportExceptionAndFinish);
        }, () -> {
            B1IO.in().getPpcFaultReasons(reasons -> {
                // Index 0 of the fault reasons is a placeholder; handleButton treats position 0 as
                // "no reason" and sends an empty comment.
                List<String> stringReasons = new ArrayList<>();
                stringReasons.add(getString(R.string.spinner_placeholder));
                stringReasons.addAll(reasons);
                views.faultReasonSpinner.setItems(stringReasons, null);
                continueInit();
            }, this::reportExceptionAndFinish);
        }, () -> {
            B1IO.in().getPpcAttrConfig(task.routeStage, attrs -> {
                // Only attributes with a positive positionInDetails are shown in this screen's
                // detail area.
                attrs = Fn.filter(attrs, a -> a.positionInDetails > 0);
                handleAttrConfig(attrs);
                continueInit();
            }, this::reportExceptionAndFinish);
        }, () -> {
            B1IO.in().getPpcLines(task.docId, lines -> {
                this.lines = lines;
                // The extra pre-press lookup runs only in the DIAMOND profile, and it resumes the
                // chain itself through its callback.
                if (Profile.prof == Profile.DIAMOND)
                    getPrePressParam(this::continueInit);
                else
                    continueInit();
            }, this::reportExceptionAndFinish);
        }, () -> {
            B1IO.in().getSuggestedBatchNumber(task, batchNumber -> {
                suggestedBatchNumber = batchNumber;
                continueInit();
            }, this::reportExceptionAndFinish);
        }, () -> {
            B1IO.in().getPpcStatusUpdates(task, updates -> {
                handleStatusUpdates(updates);
                continueInit();
            }, this::reportExceptionAndFinish);
        });
    }

    /**
     * Copies the loaders into a mutable list, shows the progress dialog once for the whole chain
     * and starts the first loader.
     */
    private void initSequence(Runnable... initTasks) {
        this.initTasks = new ArrayList<>(initTasks.length);
        this.initTasks.addAll(Arrays.asList(initTasks));
        showProgressDialog();
        continueInit();
    }

    /**
     * Takes the next loader off the head of the list and runs it. The loader's callback calls back
     * here, so the loaders run one at a time in the order given rather than all at once.
     */
    private void continueInit() {
        if (initTasks.isEmpty())
            completeInit();
        else {
            Runnable next = initTasks.get(0);
            initTasks.remove(0);
            next.run();
        }
    }

    /**
     * Runs when every loader has reported back. The button configuration and status are both
     * present by now, so updateButtonStates does not return early. initTasks is cleared last,
     * which enables the periodic loops and resource changes.
     */
    private void completeInit() {
        initializeButtons();
        updateButtonStates();
        updateProgress();
        dismissProgressDialog();
        initTasks = null;
    }

    /**
     * Only the DOPA and IZW profiles ask for a user's info before each status change.
     */
    private boolean userInfoNeeded() {
        return Profile.prof == Profile.DOPA || Profile.prof == Profile.IZW;
    }

    /**
     * In multi-user mode the current status is derived from each user's latest update instead of
     * from the last update overall.
     */
    private boolean multiUserEnabled() {
        return Profile.prof == Profile.DOPA || Profile.prof == Profile.IZW;
    }

    /**
     * Multi-task is disabled only for IZW; there a user may not start work while already active on
     * another task.
     */
    private boolean multiTaskEnabled() {
        return Profile.prof != Profile.IZW;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_ppc_execution, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The attachments option lets the user choose between the item's attachments and the
        // document's attachments.
        if (item.getItemId() == R.id.option_attachments) {
            Alert.options(this, R.string.ppc_exec_opts_atc_title)
                .add(R.string.ppc_exec_opts_atc_item, this::showItemAttachments)
                .add(R.string.ppc_exec_opts_atc_doc, this::showDocumentAttachments)
                .finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // -------------------------- GENERAL METHODS --------------------------

    private void showItemAttachments() {
        startActivity(new IntentEncoder(this, AttachmentsActivity.class)
            .put("object with attachments", task.item).finish());
    }

    private void showDocumentAttachments() {
        startActivity(new IntentEncoder(this, AttachmentsActivity.class)
            .put("object with attachments", task).finish());
    }

// -------------------------- METHODS --------------------------

    private void getPrePressParam(Runnable then) {
        // The pre-press parameter applies only to one configured department; every other
        // department continues the chain at once.
        if (!Options.opts.ppcDepartment.equals("Kaltpresserei")) {
            then.run();
            return;
        }
        // The parameter is looked up for the current resource and the item of the first tool line;
        // without a tool line nothing is shown.
        PpcLine toolLine = Fn.find(lines, PpcLine::isToolLine);
        if (toolLine == null)
            then.run();
        else
            B1IO.in().getPrePressParam(resource.code, toolLine.item.code, pressParam -> {
                // The value is shown in the sixth attribute slot, replacing its title with the
                // pre-press label.
                views.attr6TitleTextView.setVisibility(View.VISIBLE);
                views.attr6TitleTextView.setText(R.string.ppc_exec_text_pre_press_param);
                views.attr6TextView.setVisibility(View.VISIBLE);
                views.attr6TextView.setText(pressParam);
                then.run();
            }, e -> reportException(e, then));
    }

    /**
     * Keeps the attribute configuration in State so it can be reapplied after a document reload
     * and passed to step activities. The titles and values are placed by positionInDetails.
     */
    private void handleAttrConfig(List<AttrConfig> attrs) {
        state.attrConfig = attrs;
        AttrValue[] attrValues = task.detailAttributes;
        PpcUiUtil.PositionGetter position = a -> a.positionInDetails;
        PpcUiUtil.fillAttrTitles(this, attrs, position, attrValues);
        PpcUiUtil.fillAttrs(this, attrs, position, attrValues, task);
    }

    /**
     * Filters buttons and steps to the task's stage and styles the visible buttons. Each button's
     * off text is its start title and its on text is its stop title, so the checked state shows
     * the stop label. Buttons without a configuration keep the GONE visibility set in onCreate.
     */
    private void initializeButtons() {
        String stage = task.stage == null ? null : task.stage.code;

        if (stage == null) {
            buttonConfig = fullButtonConfig;
            stepConfig = fullStepConfig;
        } else {
            final String stageCopy = stage;
            buttonConfig = Fn.filter(fullButtonConfig, b -> b.routeStage == null || b.routeStage.equals(stageCopy));
            stepConfig = Fn.filter(fullStepConfig, s -> s.routeStage == null || s.routeStage.equals(stageCopy));
        }

        for (int i = 0; i < buttons.size(); i++) {
            ToggleButton b = buttons.get(i);
            if (buttonConfig.size() <= i) continue;
            ButtonConfig bc = buttonConfig.get(i);

            if (stage != null && bc.routeStage != null && !bc.routeStage.equals(stage)) {
                b.setVisibility(View.GONE);
                continue;
            }

            b.setVisibility(View.VISIBLE);
            b.setText(bc.startTitle);
            b.setTextOff(bc.startTitle);
            b.setTextOn(bc.stopTitle);
            // Colours follow the button type: green for Normal, yellow for Preparation, red for
            // Fault. Other types keep the default tint.
            switch (bc.type) {
                case Normal:
                    b.setBackgroundTintList(colorStateList(R.color.ppc_button_bg_green));
                    break;
                case Preparation:
                    b.setBackgroundTintList(colorStateList(R.color.ppc_button_bg_yellow));
                    break;
                case Fault:
                    b.setBackgroundTintList(colorStateList(R.color.ppc_button_bg_red));
                    break;
            }
        }
    }

    /**
     * Rebuilds both status collections from the full history the server returned. An empty history
     * means None. In single-user mode the current status is the last update's status.
     */
    private void handleStatusUpdates(List<StatusUpdate> updates) {
        state.statusUpdates.clear();
        state.activeUserStatusUpdates.clear();
        if (updates.isEmpty())
            state.currentStatus = ExecutionStatus.None;
        else {
            state.statusUpdates.addAll(updates);
            if (multiUserEnabled())
                handleUserUpdates(updates);
            else {
                StatusUpdate last = updates.get(updates.size() - 1);
                state.currentStatus = last.status;
            }
        }
    }

    /**
     * Replays every update in order so that only each user's latest update remains, then derives
     * the task status from those active users.
     */
    private void handleUserUpdates(List<StatusUpdate> updates) {
        for (StatusUpdate update : updates)
            updateActiveUsers(update);
        state.currentStatus = PpcTask.statusFromUserUpdates(state.activeUserStatusUpdates);
    }

    /**
     * Incremental version of handleUserUpdates for one newly sent update.
     */
    private void handleUserUpdate(StatusUpdate update) {
        updateActiveUsers(update);
        state.currentStatus = PpcTask.statusFromUserUpdates(state.activeUserStatusUpdates);
    }

    /**
     * Updates without user info do not touch the active users. A None status means the user
     * stopped, so that user is removed; any other status replaces the user's entry.
     */
    private void updateActiveUsers(StatusUpdate update) {
        if (Str.empty(update.userInfo))
            return;
        if (update.status == ExecutionStatus.None)
            state.activeUserStatusUpdates.remove(update.userInfo);
        else
            state.activeUserStatusUpdates.put(update.userInfo, update);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProgressLoop();
        refreshStatusLoop();
    }

    /**
     * Redraws progress about every 4000 ms and re-arms itself after each run, so the stored handle
     * always points at the pending run. It skips work until startup has completed.
     */
    private void updateProgressLoop() {
        updateProgressHandle = Async.runOnMainLoop(4_000L, () -> {
            if (initTasks == null)
                updateProgress();
            updateProgressLoop();
        });
    }

    /**
     * Polls the status history about every 15000 ms so that changes made on other devices update
     * the buttons. Errors are only reported, and the loop keeps running.
     */
    private void refreshStatusLoop() {
        refreshStatusHandle = Async.runOnMainLoop(15_000L, () -> {
            if (initTasks == null)
                refreshStatus(null, this::reportException);
            refreshStatusLoop();
        });
    }

    /**
     * Cancels both loops so they do not run while the screen is paused. onResume starts fresh
     * ones.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (updateProgressHandle != null) {
            updateProgressHandle.tryCancel();
            updateProgressHandle = null;
        }
        if (refreshStatusHandle != null) {
            refreshStatusHandle.tryCancel();
            refreshStatusHandle = null;
        }
    }

    /**
     * Reloads the status history but rebuilds state and UI only when the number of updates differs
     * from the local count. For example, 7 local and 7 remote updates leave everything as is and
     * just run then.
     */
    private void refreshStatus(Runnable then, ExceptionHandler onError) {
        int updateCount = state.statusUpdates.size();
        B1IO.in().getPpcStatusUpdates(task, updates -> {
            if (updates.size() != updateCount) {
                handleStatusUpdates(updates);
                updateButtonStates();
                updateProgress();
            }
            Util.run(then);
        }, onError);
    }

    /**
     * Ignored during startup and when the same resource is chosen again. In DOPA the task is moved
     * to the new resource after a confirmation, and a "no" puts the spinner back. In other
     * profiles the screen closes and returns the chosen resource.
     */
    private void onChangeSelectedResource(Resource newResource) {
        if (initTasks == null && !newResource.equals(resource))
            if (Profile.prof == Profile.DOPA) {
                Alert.promptYesNo(this, "Maschine ändern?", () -> {
                    changeCurrentTaskResource(newResource);
                }, () -> {
                    views.resourceSpinner.setSelectedItem(resource);
                });
            } else
                returnToOverviewForResource(newResource);
    }

    /**
     * After the server confirms the change, the document is reloaded with the new resource, so the
     * task is rebuilt from that resource's line.
     */
    private void changeCurrentTaskResource(Resource newResource) {
        showProgressDialog();
        B1IO.out().changeOrAddPpcTaskResource(task, newResource, () -> {
            dismissProgressDialog();
            resource = newResource;
            refreshPpcDoc(newResource, null);
        }, this::dismissProgressDialog);
    }

    private void returnToOverviewForResource(Resource newResource) {
        setResult(Activity.RESULT_OK, new IntentEncoder()
            .put(SELECTED_RESOURCE, newResource)
            .finish());
        finish();
    }

    /**
     * Click handler for the five toggle buttons; the view must be one of the entries in buttons.
     */
    public void onClickButton(View view) {
        handleButton((ToggleButton) view);
    }

    /**
     * The checked state after the click selects the step set: checked means Start, unchecked means
     * Stop. The fault reason is read before the refresh, and the status history is refreshed
     * before acting. If the refreshed state disabled the button, the click is dropped.
     */
    private void handleButton(ToggleButton button) {
        ButtonState buttonState = button.isChecked() ? ButtonState.Start : ButtonState.Stop;
        String fault = views.faultReasonSpinner.getSelectedItemPosition() == 0 ?
            "" : views.faultReasonSpinner.getSelectedItem();

        showProgressDialog();
        refreshStatus(() -> {
            dismissProgressDialog();
            if (!button.isEnabled())
                return;
            ButtonConfig config = buttonConfig.get(buttons.indexOf(button));
            List<StepConfig> steps = getStepsForButton(config.id, buttonState);
            handleButton(config, steps, fault);
        }, this::dismissProgressDialog);
    }

    /**
     * Steps belong to a button by button id and to the click by the Start or Stop state.
     */
    private List<StepConfig> getStepsForButton(String buttonId, ButtonState buttonState) {
        return Fn.filter(stepConfig, step ->
            step.buttonId.equals(buttonId) && step.buttonState == buttonState);
    }

    /**
     * When user info is needed, an empty answer or a cancelled dialog only resets the buttons to
     * match the real status. The click then has no effect.
     */
    private void handleButton(ButtonConfig buttonConfig, List<StepConfig> steps, String fault) {
        if (userInfoNeeded())
            userDialog.show(this, R.string.ppc_exec_dialog_title_user, info -> {
                if (Str.empty(info))
                    updateButtonStates();
                else
                    handleButton(info, buttonConfig, steps, fault);
            }, this::updateButtonStates);
        else
            handleButton(null, buttonConfig, steps, fault);
    }

    /**
     * The old status is taken per user when user info was given, otherwise from the task. The
     * button configuration maps it to the new status.
     */
    private void handleButton(String userInfo, ButtonConfig buttonConfig, List<StepConfig> steps, String fault) {
        ExecutionStatus oldStatus = userInfo != null ? oldStatus(userInfo) : state.currentStatus;
        ExecutionStatus newStatus = buttonConfig.newStatus(oldStatus);
        StatusUpdate statusUpdate = statusUpdate(oldStatus, newStatus, buttonConfig.id, userInfo, fault);
        tryStatusUpdate(statusUpdate, steps);
    }

    /**
     * With user info but without multi-user mode, the task status is still the one that applies.
     */
    private ExecutionStatus oldStatus(String userInfo) {
        if (multiUserEnabled())
            return currentStatusForUser(userInfo);
        else
            return state.currentStatus;
    }

    /**
     * A user with no active entry counts as None.
     */
    private ExecutionStatus currentStatusForUser(String userId) {
        StatusUpdate last = state.activeUserStatusUpdates.get(userId);
        return last == null ? ExecutionStatus.None : last.status;
    }

    /**
     * Leaving Fault for another status needs a fault reason; without one the click is undone with
     * a hint. In profiles without multi-task, a user who starts anything is first checked against
     * the server for activity on another task.
     */
    private void tryStatusUpdate(StatusUpdate newStatus, List<StepConfig> steps) {
        if (newStatus.oldStatus == ExecutionStatus.Fault && newStatus.status != ExecutionStatus.Fault &&
            Str.empty(newStatus.comment)) {
            Toast.showShort(this, R.string.ppc_exec_toast_select_reason);
            updateButtonStates();
        } else if (newStatus.userInfo != null && newStatus.status != ExecutionStatus.None && !multiTaskEnabled()) {
            showProgressDialog();
            B1IO.in().getPpcUserStatus(newStatus.userInfo, currentStatus -> {
                dismissProgressDialog();
                if (currentStatus != null && currentStatus.status != ExecutionStatus.None &&
                    differentTasks(currentStatus, newStatus)) {
                    Alert.show(this, "Fehler: Benutzer ist an anderem Auftrag tätig.");
                    updateButtonStates();
                } else
                    performStatusUpdate(newStatus, steps);
            }, this::dismissProgressDialog);
        } else
            performStatusUpdate(newStatus, steps);
    }

    /**
     * Tasks are the same only when the document id, resource code and route stage all match.
     */
    private boolean differentTasks(StatusUpdate current, StatusUpdate newStatus) {
        return current.ppcDocId != newStatus.ppcDocId ||
            !Objects.equals(current.resourceCode, newStatus.resourceCode) ||
            !Objects.equals(current.routeStage, newStatus.routeStage);
    }

    /**
     * Before any real status change away from a non-None status, the time spent in the old status
     * is booked as a document of that status's time type. The status update is sent only after
     * that booking succeeds.
     */
    private void performStatusUpdate(StatusUpdate update, List<StepConfig> steps) {
        if (update.oldStatus != ExecutionStatus.None && update.status != update.oldStatus) {
            TimeType timeType = update.oldStatus.timeType();
            showProgressDialog();
            sendResourceTimeIge(timeType, update, () -> {
                dismissProgressDialog();
                sendStatusUpdate(update, steps);
            }, this::dismissProgressDialog);
        } else
            sendStatusUpdate(update, steps);
    }

    /**
     * Local state is changed only after the server accepts the update, so a failed send leaves the
     * old status and buttons in place. The user info is saved before startSteps because
     * executeStep passes it on.
     */
    private void sendStatusUpdate(StatusUpdate statusUpdate, List<StepConfig> steps) {
        showProgressDialog();
        B1IO.out().updatePpcDocStatus(statusUpdate, () -> {
            dismissProgressDialog();
            state.statusUpdates.add(statusUpdate);
            if (multiUserEnabled())
                handleUserUpdate(statusUpdate);
            else
                state.currentStatus = statusUpdate.status;
            updateButtonStates();
            updateProgress();
            state.currentUserInfo = statusUpdate.userInfo;
            startSteps(steps);
        }, this::dismissProgressDialog);
    }

    /**
     * A missing stage is written as an empty string, which sameStage treats the same as a null
     * stage.
     */
    private StatusUpdate statusUpdate(ExecutionStatus oldStatus, ExecutionStatus newStatus,
                                      String buttonId, String user, String fault) {
        StatusUpdate update = new StatusUpdate();
        update.timestamp = new Date();
        update.routeStage = task.stage == null ? "" : task.stage.code;
        update.employeeId = 0;
        update.resourceGroup = resource.group.name;
        update.resourceCode = resource.code;
        update.ppcDocId = task.docId;
        update.ppcLineId = task.resourceLine.lineId;
        update.rdrDocId = task.baseDocId;
        update.oldStatus = oldStatus;
        update.status = newStatus;
        update.buttonId = buttonId;
        update.userInfo = user;
        update.comment = fault;
        return update;
    }

    /**
     * The elapsed amount comes from timeBetween, so it is counted in resource units, not seconds.
     * Zero or less books nothing and calls then right away. The employee id is set only when the
     * login belongs to the current company.
     */
    private void sendResourceTimeIge(TimeType tt, StatusUpdate lastStatus, Runnable then, ExceptionHandler onError) {
        int totalHours = getElapsedTime(lastStatus.userInfo);
        if (totalHours <= 0) {
            Util.run(then);
            return;
        }

        IgeDoc doc = new IgeDoc();
        Login login = RuntimeStorage.get().getLogin();
        Company company = Settings.get().currentCompany;
        doc.user = login.userId;
        if (login.isEmployeeOf(company))
            doc.employeeId = RuntimeStorage.get().getLogin().sapEmpId;
        doc.comments = lastStatus.comment;
        doc.ppcUser = lastStatus.userInfo;

        // The single line copies the task's resource line, with the elapsed amount as quantity and
        // the old status's time type.
        IgeLine line = new IgeLine(task.resourceLine);
        line.setQuantity(totalHours);
        line.timeType = tt;
        line.freeText = lastStatus.comment;

        List<IgeLine> lines = Collections.singletonList(line);
        B1IO.out().createDocument(doc, lines, then, onError);
    }

    /**
     * Multi-user mode measures from this user's active update; otherwise from the last update that
     * changed the status.
     */
    private int getElapsedTime(String userInfo) {
        StatusUpdate lastStatus = multiUserEnabled() ?
            state.activeUserStatusUpdates.get(userInfo) : lastStatusChangingUpdate();
        return timeBetween(lastStatus.timestamp, new Date());
    }

    /**
     * Scans from newest to oldest for an update whose status differs from its old status, so
     * same-status updates such as added comments are skipped. It returns null when there is none.
     */
    private StatusUpdate lastStatusChangingUpdate() {
        List<StatusUpdate> updates = state.statusUpdates;
        for (int i = updates.size() - 1; i >= 0; i--) {
            StatusUpdate update = updates.get(i);
            if (update.oldStatus != update.status)
                return update;
        }
        return null;
    }

    /**
     * An empty step list leaves the step state untouched.
     */
    private void startSteps(List<StepConfig> steps) {
        if (steps.size() > 0) {
            state.stepsToExecute = steps;
            state.stepIndex = 0;
            continueSteps();
        }
    }

    /**
     * stepIndex is raised before the step runs, so it always points at the next step. When it
     * equals the list size the chain ends. Steps limited to the first or last stage are skipped
     * when the task is not in that stage.
     */
    private void continueSteps() {
        if (state.stepIndex == state.stepsToExecute.size())
            finishSteps();
        else {
            StepConfig step = state.stepsToExecute.get(state.stepIndex);
            state.stepIndex++;
            boolean first = task.isFirstStage;
            boolean last = task.isLastStage;
            if ((step.firstStageOnly && !first) || (step.lastStageOnly && !last))
                continueSteps();
            else
                executeStep(step, last);
        }
    }

    /**
     * NavigateBack closes the screen instead of starting an activity. Any other step starts its
     * activity with the step data and waits for the result in onActivityResult.
     */
    private void executeStep(StepConfig step, boolean last) {
        if (step.actionType == ActionType.NavigateBack)
            finish();
        else {
            StepData data = new StepData();
            // Here index is already advanced, so the first step gets 1, the second 2.
            data.index = state.stepIndex;
            data.config = step;
            data.resource = resource;
            data.task = task;
            data.lines = lines;
            data.suggestedBatchNumber = suggestedBatchNumber;
            data.attrConfig = state.attrConfig;
            data.userInfo = state.currentUserInfo;
            IntentEncoder intent = new IntentEncoder(this, step.getActivityClass(last));
            intent.put("ppc step data", data);
            step.fillIntent(intent, data);
            startActivityForResult(intent.finish(), REQUEST_STEP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder decoder) {
        super.onActivityResult(requestCode, resultCode, decoder);
        if (requestCode == REQUEST_STEP) {
            // A step returning RESULT_FIRST_USER ends the chain. Any other code, including a cancel,
            // continues with the next step. In both cases the document is reloaded first.
            if (resultCode == Activity.RESULT_FIRST_USER)
                // Finish without calling continueSteps()
                refreshPpcDoc(null, this::finishSteps);
            else
                refreshPpcDoc(null, this::continueSteps);
        }
    }

    /**
     * A stepIndex of -1 marks that no step chain is running.
     */
    private void finishSteps() {
        state.stepsToExecute = null;
        state.stepIndex = -1;
    }

    /**
     * Reloads the document and rebuilds the task from the line that matches the task's stage and
     * the given resource, or the task's own resource when none is given. A closed document or a
     * finished stage closes the screen; otherwise the attribute views are refilled and then runs.
     */
    private void refreshPpcDoc(Resource resourceForUi, Runnable then) {
        showProgressDialog();
        B1IO.in().getPpcDoc(task.docId, task.routeStage, doc -> {
            dismissProgressDialog();
            Resource res = resourceForUi == null ? task.resource : resourceForUi;
            PpcLine line = Fn.find(doc.resourceLines, l -> Objects.equals(l.stage, task.stage) && l.resource.equals(res));
            task = new PpcTask(doc, line);

            boolean stageFinished = task.stage != null && task.stage.finished;
            if (task.status == PpcDoc.Status.Closed || stageFinished)
                finish();
            else {
                handleAttrConfig(state.attrConfig);
                Util.run(then);
            }
        }, this::dismissProgressDialog);
    }

    /**
     * Does nothing before the configuration and status are known. The fault reason spinner shows
     * only while in Fault and is reset to the placeholder each time.
     */
    private void updateButtonStates() {
        if (buttonConfig == null || state.currentStatus == null)
            return;

        // update fault reason field
        if (state.currentStatus == ExecutionStatus.Fault) {
            views.faultReasonSpinner.setVisibility(View.VISIBLE);
            views.faultReasonSpinner.setSelection(0);
        } else
            views.faultReasonSpinner.setVisibility(View.GONE);

        // update toggle buttons
        for (int i = 0; i < buttons.size() && i < buttonConfig.size(); i++)
            updateButtonState(buttons.get(i), buttonConfig.get(i));
    }


    /**
     * The rules are checked in order: no change yet, status None or a None-type button gives an
     * enabled, unchecked button. A Stop button is usable only while Started, and a Fault button is
     * checked while in Fault. Multi-user buttons are always free. Otherwise only the button that
     * made the last change is enabled and checked; without a button id, the button whose time type
     * matches the status is.
     */
    private void updateButtonState(ToggleButton button, ButtonConfig config) {
        StatusUpdate lastStatus = lastStatusChangingUpdate();
        ExecutionStatus status = state.currentStatus;
        ButtonType type = config.type;

        if (lastStatus == null || status == ExecutionStatus.None || type == ButtonType.None) {
            button.setEnabled(true);
            button.setChecked(false);
        } else if (type == ButtonType.Stop) {
            button.setEnabled(status == ExecutionStatus.Started);
            button.setChecked(false);
        } else if (type == ButtonType.Fault) {
            button.setEnabled(true);
            button.setChecked(status == ExecutionStatus.Fault);
        } else if (multiUserEnabled()) {
            button.setEnabled(true);
            button.setChecked(false);
        } else if (lastStatus.buttonId != null) {
            boolean isForSameUser = config.id.equals(lastStatus.buttonId);
            button.setEnabled(isForSameUser);
            button.setChecked(isForSameUser);
        } else {
            TimeType statusTimeType = status.timeType();
            TimeType buttonTimeType = type.timeType();
            button.setEnabled(statusTimeType == buttonTimeType);
            button.setChecked(statusTimeType == buttonTimeType);
        }
    }

    /**
     * Hidden while there is no status. The bar's maximum is the planned quantity and its progress
     * is the Normal time, both in resource units. Preparation and Fault always show an
     * indeterminate bar, and Started does so only when the total time is hidden.
     */
    private void updateProgress() {
        if (state.currentStatus == null || state.currentStatus == ExecutionStatus.None) {
            views.progressTextView.setVisibility(View.GONE);
            views.timeProgressBar.setVisibility(View.GONE);
            return;
        }
        views.progressTextView.setVisibility(View.VISIBLE);
        views.timeProgressBar.setVisibility(View.VISIBLE);
        int timeSpent = getTotalTime(TimeType.Normal);
        int faultTime = getTotalTime(TimeType.Fault);
        int time = getExpectedTime();
        views.progressTextView.setText(formatProgressText(timeSpent, faultTime, time));
        views.timeProgressBar.setMax(time);
        views.timeProgressBar.setProgress(timeSpent);

        switch (state.currentStatus) {
            case Started:
                views.timeProgressBar.setIndeterminate(Options.opts.ppcHideTotalTime);
                views.timeProgressBar.setProgressTintList(colorStateList(R.color.ppc_progress_green));
                break;
            case Preparation:
                views.timeProgressBar.setIndeterminate(true);
                views.timeProgressBar.setIndeterminateTintList(colorStateList(R.color.ppc_progress_yellow));
                break;
            case Fault:
                views.timeProgressBar.setIndeterminate(true);
                views.timeProgressBar.setIndeterminateTintList(colorStateList(R.color.ppc_progress_red));
                break;
        }
    }

    /**
     * The planned quantity of the resource line, rounded to whole units, e.g. 12.6 becomes 13.
     */
    private int getExpectedTime() {
        return (int) Math.round(task.resourceLine.quantity);
    }

    /**
     * Adds up the intervals the task spent in the status that matches the time type, counting only
     * updates of the current stage. The last open interval runs up to now. Example with
     * unitSeconds 60: Started at 0 s, Preparation at 1800 s, Started at 2400 s and now at 3000 s
     * give 30 + 10 = 40 units for Normal.
     */
    private int getTotalTime(TimeType tt) {
        ExecutionStatus onStatus = tt == TimeType.Normal ?
            ExecutionStatus.Started : tt == TimeType.Preparation ?
                ExecutionStatus.Preparation : ExecutionStatus.Fault;

        // The empty check keeps previous non-null after the loop below.
        if (state.statusUpdates.isEmpty())
            return 0;

        if (multiUserEnabled())
            return getMultiUserTime(onStatus);

        int secondsSpent = 0;
        StatusUpdate previous = null;
        for (StatusUpdate current : state.statusUpdates) {
            if (previous != null && previous.status == onStatus && sameStage(previous, task))
                secondsSpent += timeBetween(previous.timestamp, current.timestamp);
            previous = current;
        }
        if (previous.status == onStatus && sameStage(previous, task))
            secondsSpent += timeBetween(previous.timestamp, new Date());
        return secondsSpent;
    }

    /**
     * Follows each user separately: a user's first update only opens an interval, and each later
     * update closes the interval opened by that user's previous one. The open intervals of all
     * users are then counted up to now. Updates without user info are ignored.
     */
    private int getMultiUserTime(ExecutionStatus onStatus) {
        HashMap<String, StatusUpdate> lastUpdates = new HashMap<>();
        int secondsSpent = 0;
        for (StatusUpdate update : state.statusUpdates) {
            String userId = update.userInfo;
            if (Str.empty(userId))
                continue;
            StatusUpdate previous = lastUpdates.get(userId);
            if (previous == null) {
                lastUpdates.put(userId, update);
                continue;
            }
            // roughly add time from previous to current
            if (previous.status == onStatus && sameStage(previous, task) && sameUser(previous, update))
                secondsSpent += timeBetween(previous.timestamp, update.timestamp);

            lastUpdates.put(userId, update);
        }
        for (StatusUpdate update : lastUpdates.values()) {
            Date now = new Date();
            if (update.status == onStatus && sameStage(update, task))
                secondsSpent += timeBetween(update.timestamp, now);
        }
        return secondsSpent;
    }

    /**
     * A null stage on either side counts as the empty stage.
     */
    private boolean sameStage(StatusUpdate update, PpcTask task) {
        String updateStage = Util.ifNull(update.routeStage, "");
        String taskStage = task.stage == null ? "" : task.stage.code;
        return updateStage.equals(taskStage);
    }

    /**
     * Two updates with empty user info count as the same user.
     */
    private boolean sameUser(StatusUpdate u1, StatusUpdate u2) {
        return Str.empty(u1.userInfo) && Str.empty(u2.userInfo) ||
            Objects.equals(u1.userInfo, u2.userInfo);
    }

    /**
     * Builds text such as "spent (+fault) / total unit", with the fault part in red. The total is
     * dropped when hidden by the options. In multi-user mode the active users are appended.
     */
    private CharSequence formatProgressText(int timeSpent, int faultTime, int totalTime) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(NF.format(timeSpent)).append(' ');
        builder.append("(+", new ForegroundColorSpan(0xffcc0000), 0);
        builder.append(NF.format(faultTime), new ForegroundColorSpan(0xffcc0000), 0);
        builder.append(")", new ForegroundColorSpan(0xffcc0000), 0);
        if (!Options.opts.ppcHideTotalTime) {
            builder.append(" / ");
            builder.append(NF.format(totalTime));
        }
        if (Str.nonempty(resource.unitName))
            builder.append(' ').append(resource.unitName);
        if (multiUserEnabled()) {
            builder.append(" | Benutzer: ");
            builder.append(String.join(", ", state.activeUserStatusUpdates.keySet()));
        }
        return builder;
    }

    /**
     * The milliseconds are divided as long values, so the seconds are truncated before rounding to
     * units. Example: 125400 ms gives 125 s, and with unitSeconds 60 that is 2.08, rounded to 2.
     */
    private int timeBetween(Date t1, Date t2) {
        double secondsBetween = (t2.getTime() - t1.getTime()) / 1000;
        return (int) Math.round(secondsBetween * 1.0 / resource.unitSeconds);
    }

// -------------------------- INNER CLASSES --------------------------

    private static class Views extends ViewsDeclarator {

        /**
         * The fields are filled by init(this) in onCreate.
         */
        Spinner<Resource> resourceSpinner;
        ToggleButton button1, button2, button3, button4, button5;
        Spinner<String> faultReasonSpinner;
        ProgressBar timeProgressBar;
        TextView progressTextView, attr6TitleTextView, attr6TextView;

    }

// -------------------------- STATE OBJECT --------------------------

    public static class State extends BaseActivity.State {

        /**
         * Position of the next step in stepsToExecute, or -1 after a chain ends.
         */
        private int stepIndex;
        /**
         * Full status history in server order, with locally sent updates appended.
         */
        private final List<StatusUpdate> statusUpdates = new ArrayList<>();
        /**
         * Latest update per user info for users whose last status is not None; used only in
         * multi-user mode.
         */
        private final Map<String, StatusUpdate> activeUserStatusUpdates = new HashMap<>();
        private ExecutionStatus currentStatus;
        private List<StepConfig> stepsToExecute;
        /**
         * User info of the last sent update, passed to step activities.
         */
        private String currentUserInfo;
        private List<AttrConfig> attrConfig;

    }

}
