/*
 * Shows a department's production tasks in a list that the user filters by route stage, resource,
 * inactive-stage toggle and search text, and from which tasks are opened, retimed or closed.
 * onPostCreate loads attribute config, route stages and resources in the background, fills the
 * spinners, then sets initDone and reloads so that getDocuments fetches tasks for the selected
 * stage. getDocuments merges the department's status updates into each task, either as per-user
 * active updates (DOPA and IZW profiles) or as a single last status. A modal multi-select lets the
 * user prepare, start, stop or close the checked tasks, while a tap opens PpcExecutionActivity,
 * first reassigning the task to the selected resource if needed.
 */
package de.cyletix.wms.ui.ppc;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.ExecutionStatus;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.PpcTaskLine;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.models.ppc.TimeType;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.generic.WorDocsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Spinner;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PpcOverviewActivity extends WorDocsActivity<PpcTask, PpcTaskLine, PpcOverviewActivity.State, PpcOverviewActivity.LineViews> {
	/**
	 * Selection kept in the state object that getStateClass names; a null field means "all" stages
	 * or resources.
	 */
	static class State extends ListActivity.State<PpcTask> {
		private Resource selectedResource;
		private RouteStage selectedRouteStage;
	}
	
	/**
	 * Request code that onActivityResult checks to recognise a return from the execution screen.
	 */
	private final int REQUEST_EXECUTION = genInt();
	/**
	 * Until the background load in onPostCreate finishes, getDocuments returns an empty list.
	 * Volatile, so a read on another thread sees the write made in the completion callback.
	 */
	private volatile boolean initDone;
	/**
	 * Sentinel first entries of the spinners standing for "all"; onChangeResource and
	 * onChangeRouteStage map them back to null.
	 */
	private Resource nullResource;
	private RouteStage nullRouteStage;
	private ListHeaderViews listHeader;
	private HeaderViews header;
	private FooterViews footer;
	private Drawable itemImagePlaceholder;
	private List<RouteStage> routeStages;
	private List<Resource> allResources;
	private List<Resource> resources;
	private List<AttrConfig> attrConfig;
	/**
	 * First task checked in the current action mode; every later check must share its execution
	 * status. Cleared in onDestroyActionMode.
	 */
	private PpcTask firstSelectedTask;
	
	@Override protected Class<?> getStateClass() { return State.class; }
	@Override protected int headerLayout() { return R.layout.header_ppc_overview; }
	@Override protected int footerLayout() { return R.layout.footer_ppc_overview; }
	@Override protected boolean applyNullFilter() { return true; }
	@Override protected Class<?> getSubDocActivityClass() { return null; }
	@Override protected boolean hasBarcodeMenuOption() { return false; }
	
	@Override
	protected void onCreate(IntentDecoder decoder) {
		super.onCreate(decoder);

		// Shown in a row's image view when its thumbnail fails to load.
		itemImagePlaceholder = ContextCompat.getDrawable(this, R.drawable.image_load_error);
		nullRouteStage = new RouteStage(-1, getString(R.string.ppc_overview_text_all_stages));
		nullResource = new Resource("", "", getString(R.string.ppc_overview_text_all_resources), "", null, "", 0, "");

		String department = Util.ifNull(Options.opts.ppcDepartment, "");
		setTitle(getString(R.string.ppc_overview_title, department));

		header = new HeaderViews().init(views.headerFrame);
		listHeader = new ListHeaderViews().init(views.listHeaderFrame);
		footer = new FooterViews().init(views.footerFrame);

		// The image column is shown when the option is on or the profile is BOXEN; prepareView
		// applies the same condition to each row.
		if (!Options.opts.ppcItemImagesInOverview && Profile.prof != Profile.BOXEN)
			listHeader.itemImageTextView.setVisibility(View.GONE);
		else
			listHeader.itemImageTextView.setVisibility(View.VISIBLE);

		header.showTasksOfOtherResourcesCheckBox.setOnCheckedChangeListener(this::onToggleShowTasksOfOtherResourcesCheckBox);
		// Stays hidden until a specific resource is chosen, since with "all resources" every task
		// already matches.
		header.showTasksOfOtherResourcesCheckBox.setVisibility(View.GONE);

		header.hideInactiveStagesCheckBox.setOnCheckedChangeListener(this::onToggleHideInactiveStagesCheckBox);
		
		// Both spinners stay hidden until onPostCreate has loaded stages and resources and decided
		// whether to offer a choice.
		header.routeStageSpinner.setVisibility(View.GONE);
		header.routeStageSpinner.setStringifier(s -> s.code);
		header.routeStageSpinner.setOnItemSelectedListener(this::onChangeRouteStage);
		
		header.resourceSpinner.setVisibility(View.GONE);
		header.resourceSpinner.setStringifier(r -> r.name);
		header.resourceSpinner.setOnItemSelectedListener(this::onChangeResource);

		// The footer buttons only appear while the multi-select action mode is active.
		views.footerFrame.setVisibility(View.GONE);

		// Multi-select is enabled only when the profile is neither DOPA (excluded by
		// userInfoNeeded) nor IZW (excluded by both checks).
		if (!userInfoNeeded() && multiTaskEnabled())
			views.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
	}

	private boolean userInfoNeeded() {
		return Profile.prof == Profile.DOPA || Profile.prof == Profile.IZW;
	}

	private boolean multiUserEnabled() {
		return Profile.prof == Profile.DOPA || Profile.prof == Profile.IZW;
	}

	private boolean multiTaskEnabled() {
		return Profile.prof != Profile.IZW;
	}

	@Override
	protected void onPostCreate() {
		super.onPostCreate();
		
		// getPpcAttrConfig's return value is not used here; updateAttrConfig later reads
		// getCachedPpcAttrConfig for the chosen stage.
		showProgressDialog();
		Async.run(() -> {
			B1IO.in().getPpcAttrConfig(null);
			routeStages = B1IO.in().getPpcRouteStages();
			allResources = B1IO.in().getPpcResources();
		}, () -> {
			dismissProgressDialog();

			// Order matters: handleRouteStages may set state.selectedRouteStage, which
			// updateResources filters by and updateAttrConfig loads config for.
			handleRouteStages();
			updateResources();
			updateAttrConfig();

			refreshResourceHeaderVisibility();
			refreshRouteStageHeaderVisibility();

			// Set before reloadDocuments is posted, so that reload fetches real tasks instead of
			// the empty list.
			initDone = true;
			Async.runOnMainLoop(this::reloadDocuments);
		}, this::reportExceptionAndFinish);
	}
	
	/**
	 * If the ppcRouteStage option names a stage that is found, that stage is fixed and the spinner
	 * stays hidden. Otherwise, e.g. with an empty option, the spinner is shown with the "all
	 * stages" entry first, unless no stages were loaded.
	 */
	private void handleRouteStages() {
		RouteStage stage = null;
		String ppcRouteStage = Options.opts.ppcRouteStage;
		if (Str.nonempty(ppcRouteStage)) {
			stage = Fn.find(routeStages, s -> s.code.equals(ppcRouteStage));
			state.selectedRouteStage = stage;
		}

		if (stage == null && !routeStages.isEmpty()) {
			List<RouteStage> stages = new ArrayList<>(routeStages.size()+1);
			stages.add(nullRouteStage);
			stages.addAll(routeStages);
			header.routeStageSpinner.setItems(stages, state.selectedRouteStage);
			header.routeStageSpinner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Narrows allResources to those usable at the selected stage, then rebuilds the resource
	 * spinner with the "all resources" entry first. When nothing remains, an alert is shown and
	 * the spinner and state.selectedResource are left as they were.
	 */
	private void updateResources() {
		if (state.selectedRouteStage == null)
			resources = allResources;
		else {
			String stage = state.selectedRouteStage.code;
			resources = Fn.filter(allResources, r -> matchesRouteStage(r, stage));
		}

		if (resources.isEmpty()) {
			Alert.show(this, R.string.ppc_overview_alert_no_resources);
			return;
		}

		// A selection that the new stage no longer offers falls back to "all resources".
		if (!resources.contains(state.selectedResource))
			state.selectedResource = null;

		List<Resource> items = new ArrayList<>(resources.size()+1);
		items.add(nullResource);
		items.addAll(resources);
		header.resourceSpinner.setItems(items, state.selectedResource);
		header.resourceSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * A resource with no stage of its own fits any stage: routeStage "" matches every stage, "A"
	 * matches only "A".
	 */
	private static boolean matchesRouteStage(Resource resource, String routeStage) {
		return Str.empty(resource.routeStage) || Objects.equals(resource.routeStage, routeStage);
	}

	private void updateAttrConfig() {
		// Column titles come from the config entries' positionInOverview, so the header and the
		// rows filled in prepareView line up.
		attrConfig = B1IO.in().getCachedPpcAttrConfig(state.selectedRouteStage);
		PpcUiUtil.fillAttrTitles(views.listHeaderFrame, attrConfig, config -> config.positionInOverview, null);
	}
	
	/**
	 * Fault tasks cannot be checked. The first checked task sets which footer buttons show, and
	 * any later check with a different status is undone with an alert. Unchecking never resets
	 * firstSelectedTask.
	 */
	@Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		if (!checked) return;
		
		PpcTask item = getVisibleItem(position);
		if (item.executionStatus == ExecutionStatus.Fault) {
			views.listView.setItemChecked(position, false);
			return;
		}
		
		if (firstSelectedTask == null) {
			firstSelectedTask = item;
			refreshDocUpdateButtons(item.executionStatus);
		} else if (item.executionStatus != firstSelectedTask.executionStatus) {
			Alert.show(this, R.string.ppc_overview_alert_unequal_status);
			views.listView.setItemChecked(position, false);
		}
	}
	
	/**
	 * Buttons follow the allowed states in the click handlers: None allows prep and start, any
	 * other status only stop.
	 */
	private void refreshDocUpdateButtons(ExecutionStatus status) {
		if (status == ExecutionStatus.None) {
			footer.prepButton.setVisibility(View.VISIBLE);
			footer.startButton.setVisibility(View.VISIBLE);
			footer.stopButton.setVisibility(View.GONE);
		} else {
			footer.prepButton.setVisibility(View.GONE);
			footer.startButton.setVisibility(View.GONE);
			footer.stopButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getMenuInflater().inflate(R.menu.actions_ppc_docs, menu);
		views.footerFrame.setVisibility(View.VISIBLE);
		return true;
	}
	
	/**
	 * Close asks for confirmation first; only the confirm path calls closeSelectedDocs.
	 */
	@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_close) {
			Alert.prompt(this, R.string.ppc_overview_prompt_close, this::closeSelectedDocs);
			return true;
		}
		
		return false;
	}
	
	@Override public void onDestroyActionMode(ActionMode mode) {
		views.footerFrame.setVisibility(View.GONE);
		firstSelectedTask = null;
	}
	
	/**
	 * The checkbox changes both which tasks match resourceMatches and whether the resource column
	 * is needed.
	 */
	private void onToggleShowTasksOfOtherResourcesCheckBox(Button button, boolean checked) {
		refreshResourceHeaderVisibility();
		refreshFilter();
	}
	
	private void onToggleHideInactiveStagesCheckBox(Button button, boolean checked) {
		refreshFilter();
	}
	
	/**
	 * A new stage needs a reload, because getDocuments fetches tasks per stage, and the resource
	 * list and attribute config also depend on it.
	 */
	private void onChangeRouteStage(RouteStage newSelection) {
		if (newSelection == nullRouteStage)
			newSelection = null;

		if (!Objects.equals(newSelection, state.selectedRouteStage)) {
			state.selectedRouteStage = newSelection;
			refreshRouteStageHeaderVisibility();
			updateResources();
			updateAttrConfig();
			reloadDocuments();
		}
	}
	
	private void refreshRouteStageHeaderVisibility() {
		// The stage column is only informative when tasks of all stages are listed.
		boolean showRouteStage = state.selectedRouteStage == null;
		listHeader.routeStageTextView.setVisibility(showRouteStage ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Unlike a stage change, a resource change only refilters the loaded tasks; no reload is
	 * needed because tasks are fetched by stage.
	 */
	private void onChangeResource(Resource newSelection) {
		if (newSelection == nullResource)
			newSelection = null;

		if (!Objects.equals(newSelection, state.selectedResource)) {
			state.selectedResource = newSelection;
			header.showTasksOfOtherResourcesCheckBox.setVisibility(newSelection == null ? View.GONE : View.VISIBLE);
			refreshResourceHeaderVisibility();
			refreshFilter();
		}
	}
	
	private void refreshResourceHeaderVisibility() {
		boolean showResource = resourceColumnVisible();
		listHeader.resourceTextView.setVisibility(showResource ? View.VISIBLE : View.GONE);
	}
	
	private boolean resourceColumnVisible() {
		// The column is needed whenever rows can belong to more than one resource.
		return state.selectedResource == null || header.showTasksOfOtherResourcesCheckBox.isChecked();
	}

	@Override
	protected List<PpcTask> getDocuments() throws IOException {
		if (!initDone)
			return Collections.emptyList();

		String ppcDepartment = Options.opts.ppcDepartment;

		List<PpcTask> docs = B1IO.in().getPpcTasks(state.selectedRouteStage);
		// Updates are grouped by ppcDocId so each task looks up only its own.
		Map<Integer, List<StatusUpdate>> statusUpdates = Fn.group(B1IO.in().getPpcStatusUpdates(ppcDepartment), su -> su.ppcDocId);

		if (multiUserEnabled())
			setActiveUsers(docs, statusUpdates);
		else
			setLastStatuses(docs, statusUpdates);
		
		return docs;
	}

	/**
	 * Walks each task's updates from last to first, applying only those for the task's resource
	 * and stage: a None update removes that user, any other puts it. The entry at index 0 is
	 * applied last and wins, e.g. [Started by u1, None by u1] leaves u1 active with Started.
	 */
	private void setActiveUsers(List<PpcTask> docs, Map<Integer, List<StatusUpdate>> statusUpdatesMap) {
		for (PpcTask doc : docs) {
			doc.activeUserStatusUpdates = new HashMap<>();
			List<StatusUpdate> updates = statusUpdatesMap.get(doc.docId);
			if (updates != null)
				for (int i = updates.size()-1; i >= 0; i--) {
					StatusUpdate u = updates.get(i);
					String resourceCode = doc.resource.code;
					// A task without stage compares as "", the same code makeStatusUpdate writes
					// for it.
					String routeStage = doc.stage == null ? "" : doc.stage.code;
					if (u.resourceCode.equals(resourceCode) && u.routeStage.equals(routeStage))
						updateActiveUsers(doc, u);
				}
			doc.executionStatus = PpcTask.statusFromUserUpdates(doc.activeUserStatusUpdates);
		}
	}

	private void updateActiveUsers(PpcTask doc, StatusUpdate update) {
		if (update.status == ExecutionStatus.None)
			doc.activeUserStatusUpdates.remove(update.userInfo);
		else
			doc.activeUserStatusUpdates.put(update.userInfo, update);
	}

	/**
	 * The first matching update in list order gives the task's last update and status; with no
	 * match the status stays None.
	 */
	private void setLastStatuses(List<PpcTask> docs, Map<Integer, List<StatusUpdate>> statusUpdatesMap) {
		for (PpcTask doc : docs) {
			doc.executionStatus = ExecutionStatus.None;
			List<StatusUpdate> updates = statusUpdatesMap.get(doc.docId);
			if (updates != null)
				for (StatusUpdate u : updates) {
					String resourceCode = doc.resource.code;
					String routeStage = doc.stage == null ? "" : doc.stage.code;
					if (u.resourceCode.equals(resourceCode) && u.routeStage.equals(routeStage)) {
						doc.lastStatusUpdate = u;
						doc.executionStatus = u.status;
						break;
					}
				}
		}
	}

	/**
	 * Applies an update the server has accepted to the loaded task, in the same mode getDocuments
	 * used, so the row shows the new status without a reload.
	 */
	private void addStatusUpdate(PpcTask doc, StatusUpdate update) {
		if (multiUserEnabled()) {
			updateActiveUsers(doc, update);
			doc.executionStatus = PpcTask.statusFromUserUpdates(doc.activeUserStatusUpdates);
		} else {
			doc.lastStatusUpdate = update;
			doc.executionStatus = update.status;
		}
	}
	
	@Override
	protected boolean itemMatchesFilter(PpcTask item, String filter) {
		return resourceMatches(item) && routeStageMatches(item) && filterMatches(filter, item);
	}

	private boolean resourceMatches(PpcTask item) {
		// Passes every task when "all resources" is chosen or other resources' tasks are
		// requested.
		return state.selectedResource == null || header.showTasksOfOtherResourcesCheckBox.isChecked() || item.resource.equals(state.selectedResource);
	}

	private boolean routeStageMatches(PpcTask item) {
		// When the checkbox is on, tasks of inactive stages are dropped. The selected stage is
		// compared with the item's routeStage field.
		return !(header.hideInactiveStagesCheckBox.isChecked() && !item.stageActive)
			&& (state.selectedRouteStage == null || state.selectedRouteStage.equals(item.routeStage));
	}

	private boolean filterMatches(String filter, PpcTask item) {
		// An empty search text matches every task without calling the base filter.
		return Str.empty(filter) || super.itemMatchesFilter(item, filter);
	}
	
	@Override protected int listHeaderLayout() { return R.layout.list_header_ppc_overview; }
	@Override protected int listItemLayout() { return R.layout.list_item_ppc_overview; }
	@Override protected LineViews makeListItemViews() { return new LineViews(); }
	
	@Override
	protected void prepareView(ListItemView<LineViews, PpcTask> v) {
		LineViews views = v.views;
		PpcTask item = v.item;
		
		// An inactive stage shows gray whatever its execution status.
		if (!item.stageActive)
			v.setBackgroundResource(R.color.gray);
		else switch (item.executionStatus) {
			case Preparation:
				v.setBackgroundResource(R.color.yellow);
				break;
			case Started:
				v.setBackgroundResource(R.color.green);
				break;
			case Fault:
				v.setBackgroundResource(R.color.red);
				break;
			default:
				v.setBackgroundResource(R.color.transparent);
		}
		
		if (state.selectedRouteStage == null) {
			views.routeStageTextView.setVisibility(View.VISIBLE);
			views.routeStageTextView.setText(item.stage == null ? "" : item.stage.code);
		} else
			views.routeStageTextView.setVisibility(View.GONE);
		
		if (resourceColumnVisible()) {
			views.resourceTextView.setVisibility(View.VISIBLE);
			views.resourceTextView.setText(item.resource.name);
		} else
			views.resourceTextView.setVisibility(View.GONE);

		PpcUiUtil.fillAttrs(views.attrViews, attrConfig, config -> config.positionInOverview, item.overviewAttributes, item);

		if (!Options.opts.ppcItemImagesInOverview && Profile.prof != Profile.BOXEN)
			views.itemImageView.setVisibility(View.GONE);
		else {
			views.itemImageView.setVisibility(View.VISIBLE);
			// Row views are reused, so the tag records which task the image view belongs to. A
			// load starts only when the task changes, and both callbacks check the tag again so a
			// late result never lands on a row now showing another task.
			if (views.itemImageView.getTag() != item) {
				views.itemImageView.setImageDrawable(null);
				views.itemImageView.setOnClickListener(null);
				views.itemImageView.setTag(item);
				String code = item.item.code;
				B1IO.in().getItemImageThumbnail(code, thumbnailDrawable -> {
					if (views.itemImageView.getTag() == item) {
						views.itemImageView.setImageDrawable(thumbnailDrawable);
						views.itemImageView.setOnClickListener(view -> showItemImage(code));
					}
				}, e -> {
					if (views.itemImageView.getTag() == item)
						views.itemImageView.setImageDrawable(itemImagePlaceholder);
				});
			}
		}

		// Red when not even one unit can be produced, yellow when fewer than the open quantity,
		// else green; e.g. producible 3 with 5 open gives yellow.
		if (item.producibleQuantity < 1)
			views.compAvailTextView.setTextColor(0xFFFF0000);
		else if (item.producibleQuantity < item.taskOpenQty)
			views.compAvailTextView.setTextColor(0xFFFFFF00);
		else
			views.compAvailTextView.setTextColor(0xFF00FF00);
		views.compAvailTextView.setOnClickListener(view -> {
			// Rounded down to whole units, e.g. 4.7 producible shows as 4.
			String finiteCompQty = NF.format(Math.floor(item.producibleQuantity));
			Toast.showShort(this, R.string.ppc_overview_toast_producible, finiteCompQty);
		});
		views.compAvailTextView.setFocusable(false); // needed to make ListView.onItemClicked fire
	}
	
	/**
	 * Opens the full image in a fullscreen dialog; a null file just ends the progress dialog.
	 */
	private void showItemImage(String itemCode) {
		showProgressDialog();
		B1IO.in().getItemImageOnDisk(itemCode, imageFile -> {
			dismissProgressDialog();
			if (imageFile == null) return;
			
			ImageView imageView = new ImageView(this);
			imageView.setImageDrawable(BitmapDrawable.createFromPath(imageFile.getAbsolutePath()));
			Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.setContentView(imageView);
			dialog.show();
		}, this::dismissProgressDialog);
	}

	@Override
	protected void onItemSelected(int position, PpcTask item) {
		// Tasks of inactive stages cannot be opened.
		if (item.stageActive)
			startTask(item);
	}

	private void startTask(PpcTask task) {
		// Opening another resource's task while a resource is selected asks whether to reassign it
		// first.
		if (state.selectedResource != null && !task.resource.equals(state.selectedResource))
			Alert.prompt(this, R.string.ppc_overview_prompt_reassign, () -> reassignAndStart(task));
		else
			startExecutionActivity(task);
	}

	/**
	 * After the server change, the list is reloaded and the task with the same docId and stage but
	 * the new resource is opened. Each failure path only dismisses the progress dialog.
	 */
	private void reassignAndStart(PpcTask origTask) {
		Resource newResource = state.selectedResource;
		showProgressDialog();
		changeOrAddPpcTaskResource(origTask, newResource, () -> reloadDocuments(() -> {
			dismissProgressDialog();
			PpcTask newTask = findTaskWithChangedResource(origTask, newResource);
			startExecutionActivity(newTask);
		}, this::dismissProgressDialog), this::dismissProgressDialog);
	}

	/**
	 * Tasks still at None go through changeOrAddPpcTaskResource; tasks with any other status go
	 * through addPpcTaskResource.
	 */
	private void changeOrAddPpcTaskResource(PpcTask task, Resource newResource, Runnable onSuccess, ExceptionHandler handleError) {
		if (task.executionStatus == ExecutionStatus.None)
			B1IO.out().changeOrAddPpcTaskResource(task, newResource, onSuccess, handleError);
		else
			B1IO.out().addPpcTaskResource(task, newResource, onSuccess, handleError);
	}

	/**
	 * Searches the reloaded items, so it must run after reloadDocuments has completed.
	 */
	private PpcTask findTaskWithChangedResource(PpcTask origTask, Resource newResource) {
		return Fn.find(getItems(), t -> t.docId == origTask.docId
				&& Objects.equals(t.routeStage, origTask.routeStage)
				&& t.resource.equals(newResource));
	}

	private void startExecutionActivity(PpcTask task) {
		// Passes the stage list, the stage-filtered resources and the task.
		startActivityForResult(new IntentEncoder(this, PpcExecutionActivity.class)
			.put("route stages", routeStages)
			.put("resources", resources)
			.put("task", task)
			.finish(), REQUEST_EXECUTION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
		// On OK the execution screen returns the resource it used; both the spinner and the state
		// follow it. onChangeResource does nothing if it equals the current one.
		if (requestCode == REQUEST_EXECUTION && resultCode == RESULT_OK) {
			Resource selectedResource = data.getModel("selected resource");
			header.resourceSpinner.setSelectedItem(selectedResource);
			onChangeResource(selectedResource);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClickPrepButton(View v) {
		// Prep is only allowed from None.
		updateSelectedDocs(R.string.ppc_overview_alert_cannot_prep, EnumSet.of(ExecutionStatus.None), ExecutionStatus.Preparation, false);
	}
	
	public void onClickStartButton(View v) {
		updateSelectedDocs(R.string.ppc_overview_alert_cannot_start, EnumSet.of(ExecutionStatus.None), ExecutionStatus.Started, false);
	}
	
	public void onClickStopButton(View v) {
		// Stop is allowed from Started or Preparation and also books the elapsed resource time.
		updateSelectedDocs(R.string.ppc_overview_alert_cannot_stop, EnumSet.of(ExecutionStatus.Started, ExecutionStatus.Preparation), ExecutionStatus.None, true);
	}
	
	/**
	 * All checked tasks are validated before anything is sent, so a single disallowed status
	 * aborts the whole batch with an alert. The shared list then counts pending requests: every
	 * callback removes its pair, and whichever callback empties it dismisses the dialog.
	 */
	private void updateSelectedDocs(int msgResId, EnumSet<ExecutionStatus> allowedStates, ExecutionStatus targetStatus, boolean rdrNeeded) {
		List<Pair<PpcTask, StatusUpdate>> tasksAndUpdates = new ArrayList<>();
		for (PpcTask task : getCheckedItems()) {
			ExecutionStatus oldStatus = task.executionStatus;
			if (!allowedStates.contains(oldStatus)) {
				Alert.show(this, msgResId, task.docNum, oldStatus);
				return;
			}
			
			StatusUpdate update = makeStatusUpdate(task, oldStatus, targetStatus);
			tasksAndUpdates.add(new Pair<>(task, update));
		}
		
		showProgressDialog();
		for (Pair<PpcTask, StatusUpdate> taskAndUpdate : tasksAndUpdates) {
			PpcTask task = taskAndUpdate.first;
			StatusUpdate update = taskAndUpdate.second;
			
			ExceptionHandler handleError = e -> {
				reportException(e);
				tasksAndUpdates.remove(taskAndUpdate);
				if (tasksAndUpdates.isEmpty())
					dismissProgressDialog();
			};
			
			Runnable onSuccess = () -> {
				tasksAndUpdates.remove(taskAndUpdate);
				// The done alert and button refresh occur only when the last request to finish
				// succeeds.
				if (tasksAndUpdates.isEmpty()) {
					dismissProgressDialog();
					refreshDocUpdateButtons(targetStatus);
					Alert.show(this, R.string.alert_transfer_done);
				}
			};
			
			B1IO.out().updatePpcDocStatus(update, () -> {
				// Captured before addStatusUpdate overwrites lastStatusUpdate in single-user mode;
				// it is the start time for the booking, the new update the stop time.
				StatusUpdate lastStatusUpdate = task.lastStatusUpdate;
				addStatusUpdate(task, update);
				if (rdrNeeded)
					sendResourceTimeIge(lastStatusUpdate, task, onSuccess, handleError);
				else
					onSuccess.run();
			}, handleError);
		}
	}
	
	private void closeSelectedDocs() {
		showProgressDialog();
		// The checked tasks are read before unchecking, which ends the selection; the list then
		// counts pending closes.
		List<PpcTask> checkedItems = getCheckedItems();
		uncheckAllItems();
		for (PpcTask task : checkedItems) {
			B1IO.out().closePpcTask(task, false, () -> {
				checkedItems.remove(task);
				if (checkedItems.isEmpty()) {
					dismissProgressDialog();
					Alert.show(this, R.string.alert_transfer_done);
					// The list reloads only when the last close to finish succeeds.
					reloadDocuments();
				}
			}, e -> {
				checkedItems.remove(task);
				if (checkedItems.isEmpty())
					dismissProgressDialog();
				reportException(e);
			});
		}
	}
	
	private StatusUpdate makeStatusUpdate(PpcTask task, ExecutionStatus oldStatus, ExecutionStatus newStatus) {
		StatusUpdate update = new StatusUpdate();
		update.timestamp = new Date();
		// The task's own stage, as the execution screen writes it; an empty code stands for no
		// stage, matching how tasks are compared in setActiveUsers and setLastStatuses.
		update.routeStage = task.stage == null ? "" : task.stage.code;
		update.employeeId = 0;
		update.resourceGroup = task.resource.group.name;
		update.resourceCode = task.resource.code;
		update.ppcDocId = task.docId;
		update.ppcLineId = task.resourceLine.lineId;
		update.rdrDocId = task.baseDocId;
		update.oldStatus = oldStatus;
		update.status = newStatus;
		return update;
	}
	
	/**
	 * Books the elapsed time as a one-line document based on the task's resource line. Less than
	 * one unit completes without creating one.
	 */
	private void sendResourceTimeIge(StatusUpdate startUpdate, PpcTask task, Runnable onSuccess, ExceptionHandler handleError) {
		int elapsedTime = getElapsedTime(startUpdate, task);
		if (elapsedTime < 1) {
			Util.run(onSuccess);
			return;
		}
		
		IgeDoc rdr = new IgeDoc();
		Login login = RuntimeStorage.get().getLogin();
		Company company = Settings.get().currentCompany;
		rdr.user = login.userId;
		// An employee ID is only set when the login belongs to the current company.
		if (login.isEmployeeOf(company))
			rdr.employeeId = RuntimeStorage.get().getLogin().sapEmpId;
		
		WorLine baseLine = new WorLine();
		baseLine.document = task;
		baseLine.lineId = task.resourceLine.lineId;
		baseLine.warehouse = task.resourceLine.warehouse;
		IgeLine rdrLine = new IgeLine(baseLine);
		rdrLine.setQuantity(elapsedTime);
		rdrLine.timeType = TimeType.Normal;
		
		B1IO.out().createDocument(rdr, Collections.singletonList(rdrLine), onSuccess, handleError);	
	}
	
	/**
	 * Seconds between the start and stop updates, divided by the resource's unitSeconds and
	 * rounded: 150 s at 60 s per unit gives 2.5, rounded to 3; 25 s gives 0.42, rounded to 0, so
	 * no booking.
	 */
	private int getElapsedTime(StatusUpdate startUpdate, PpcTask task) {
		StatusUpdate stopUpdate = task.lastStatusUpdate;
		long duration = secondsBetween(startUpdate.timestamp, stopUpdate.timestamp);
		double durationPerUnit = duration*1.0/task.resource.unitSeconds;
		return (int) Math.round(durationPerUnit);
	}
	
	private static long secondsBetween(Date d1, Date d2) {
		// Integer division truncates, e.g. 1999 ms counts as 1 second.
		return (d2.getTime() - d1.getTime()) / 1000;
	}
	
	/**
	 * Per-row views; the attribute text views come from PpcUiUtil in setup and are filled in
	 * prepareView.
	 */
	protected static class LineViews extends ViewsDeclarator {
		TextView routeStageTextView;
		TextView resourceTextView;
		TextView compAvailTextView;
		ImageView itemImageView;
		TextView[] attrViews;
		
		@Override protected void setup(Object dv) {
			attrViews = PpcUiUtil.getAttrViews(dv);
		}
	}
	
	/**
	 * Controls in the header frame, filled by init in onCreate.
	 */
	private static class HeaderViews extends ViewsDeclarator {
		CheckBox showTasksOfOtherResourcesCheckBox;
		CheckBox hideInactiveStagesCheckBox;
		Spinner<RouteStage> routeStageSpinner;
		Spinner<Resource> resourceSpinner;
	}
	
	/**
	 * Column titles whose visibility mirrors the row columns.
	 */
	private static class ListHeaderViews extends ViewsDeclarator {
		TextView routeStageTextView;
		TextView resourceTextView;
		TextView itemImageTextView;
	}
	
	/**
	 * Status buttons shown during the action mode; refreshDocUpdateButtons picks which.
	 */
	private static class FooterViews extends ViewsDeclarator {
		Button prepButton;
		Button startButton;
		Button stopButton;
	}
}
