/*
 * Generic list screen that a subclass fills by supplying item layouts, view preparation and
 * optional hooks. The activity wires a filter field, swipe-to-refresh, top and bottom buttons and
 * a list view to a private adapter. Every list change goes through that adapter and then
 * afterItemsChanged, which toggles the empty-list text. Tapping an item stores its unfiltered
 * index in state and opens an editor activity, and onActivityResult then replaces that entry or,
 * when the index is -1, appends the returned item. Filter text is debounced by 500 ms, and saving
 * items across state restores is opt-in.
 */
package de.cyletix.wms.ui.generic;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.espresso.idling.CountingIdlingResource;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListAdapter;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class ListActivity<S extends ListActivity.State<I>, I extends Model, V extends ViewsDeclarator>
		extends BaseActivity<S> implements AbsListView.MultiChoiceModeListener {

	public static final CountingIdlingResource FilterIdlingResource = new CountingIdlingResource(ListActivity.class.getName());

	/**
	 * Request code for the editor started by startListItemActivity; onActivityResult ignores
	 * results carrying any other code.
	 */
	protected final int REQUEST_EDIT_LIST_ITEM = genInt();

	/**
	 * Set while a subclass refresh is running, so further swipes are dropped until one of its
	 * callbacks clears it.
	 */
	private boolean swipeRefreshInProgress;
	/**
	 * Pending debounced filter run: each keystroke cancels and replaces it, and it is set back to
	 * null when it runs.
	 */
	private AsyncHandle<Void> delayedFilterHandler;

	protected Views views;

	/**
	 * In this class "position" means a row of the visible, filtered list and "index" means a place
	 * in the unfiltered list held by this adapter.
	 */
	private ProxyListAdapter listAdapter;

	public static class State<I extends Model> extends BaseActivity.State {
		/**
		 * Filled only when saveAndRestoreListItems returns true; the empty default makes a restore
		 * add nothing otherwise.
		 */
		List<I> savedListItems = Collections.emptyList();
		/**
		 * -1 means the editor was opened for a new item, so its result is appended; any other
		 * value is the unfiltered index its result replaces.
		 */
		public int editedItemIndex = -1;
	}

	public static class Views extends ViewsDeclarator {
		public ConstraintLayout filterLayout;
		public SwipeRefreshLayout listLayout;
		public Button topButton;
		public Button bottomButton;
		public FrameLayout headerFrame;
		public EditText filterEditText;
		Button filterSelectionButton;
		public FrameLayout listHeaderFrame;
		public ListView listView;
		public FrameLayout footerFrame;
		TextView noListItemsTextView;
		ProgressBar listItemsProgressBar;
		ProgressBar filterProgressBar;
		ProgressBar topButtonProgressBar;
		ProgressBar bottomButtonProgressBar;

		protected Views() {
		}
	}

	@Override
	protected Class<?> getStateClass() {
		return State.class;
	}

	@Override
	protected void onCreate(final IntentDecoder intentDecoder) {
		super.onCreate(intentDecoder);
		setContentView(R.layout.activity_generic_list);

		views = new Views().init(this);

		setAllEditTexts(views.getEditTexts());

		// These three layouts are subclass hooks; the defaults inflate generic frames.
		View.inflate(this, headerLayout(), views.headerFrame);
		View.inflate(this, listHeaderLayout(), views.listHeaderFrame);
		View.inflate(this, footerLayout(), views.footerFrame);

		views.filterEditText.addTextChangedListener(new FilterTextWatcher());

		listAdapter = new ProxyListAdapter(this);

		views.listView.setAdapter(listAdapter);
		// The visible position is turned into the item and then into its unfiltered index, so
		// handlers receive both.
		views.listView.setOnItemClickListener((parent, view, which, id) -> {
			final I t = (I) listAdapter.getItem(which);
			onItemClick(which, view, listAdapter.getUnfilteredItemIndex(t), t);
		});
		views.listView.setOnItemLongClickListener((parent, view, which, id) -> {
			final I t = (I) listAdapter.getItem(which);
			onItemLongClick(which, view, listAdapter.getUnfilteredItemIndex(t), t);
			// Returning true marks the long click as handled.
			return true;
		});

		// onCreateActionMode below returns false, so no contextual action mode is ever started.
		views.listView.setMultiChoiceModeListener(this);

		// The pull gesture is enabled only if the subclass opts in through canSwipeToRefresh.
		views.listLayout.setEnabled(canSwipeToRefresh());
		views.listLayout.setOnRefreshListener(this::onSwipeToRefresh);
		views.listLayout.setColorSchemeResources(R.color.accent);
	}

	@Override
	protected void onRestoreState(final Bundle inState) {
		super.onRestoreState(inState);
		if (saveAndRestoreListItems()) {
			// addItems also re-applies the current filter text to the restored items.
			addItems(state.savedListItems);
		}
	}

	@Override
	protected void onSaveState(final Bundle outState) {
		super.onSaveState(outState);
		if (saveAndRestoreListItems()) {
			// Snapshots the unfiltered items, so entries hidden by the filter are saved too.
			state.savedListItems = listAdapter.getUnfilteredItems();
		}
	}

	protected int headerLayout() {
		return R.layout.frame_generic_screen_edge;
	}

	protected int listHeaderLayout() {
		return R.layout.frame_generic_padding;
	}

	protected abstract int listItemLayout();

	protected int listSpecialItemLayout() {
		// Throws by default; a subclass that uses special items must override this,
		// makeListSpecialItemViews and prepareSpecialItemView.
		throw new UnsupportedOperationException();
	}

	protected abstract V makeListItemViews();

	protected ViewsDeclarator makeListSpecialItemViews() {
		throw new UnsupportedOperationException();
	}

	protected abstract void prepareView(ListItemView<V, I> view);

	protected void prepareSpecialItemView(ListItemView<?, ListAdapter.SpecialItem> view) {
		throw new UnsupportedOperationException();
	}

	protected boolean saveAndRestoreListItems() {
		return false;
	}

	protected int footerLayout() {
		return R.layout.frame_generic_empty;
	}

	private void onSwipeToRefresh() {
		// Ignores a swipe while a refresh is still running; both callbacks below stop the spinner
		// and clear the flag, and the failure path also reports the exception.
		if (swipeRefreshInProgress) return;
		swipeRefreshInProgress = true;

		onSwipeToRefresh(() -> {
			swipeRefreshInProgress = false;
			views.listLayout.setRefreshing(false);
		}, e -> {
			swipeRefreshInProgress = false;
			views.listLayout.setRefreshing(false);
			reportException(e);
		});
	}

	/**
	 * The override must call exactly one of the two callbacks, otherwise the flag stays true and
	 * every later swipe is ignored.
	 */
	protected void onSwipeToRefresh(Runnable onSuccess, ExceptionHandler onFailure) {
		throw new UnsupportedOperationException();
	}

	protected boolean canSwipeToRefresh() {
		return false;
	}

	protected List<I> getCheckedItems() {
		final List<I> checkedItems = new ArrayList<>();
		// Keys are visible positions, so items are read from the adapter's visible rows; entries
		// whose value is false are skipped.
		final SparseBooleanArray checkedItemPositions = views.listView.getCheckedItemPositions();
		if (checkedItemPositions != null) {
			for (int i = 0; i < checkedItemPositions.size(); i++) {
				if (checkedItemPositions.valueAt(i)) {
					final int p = checkedItemPositions.keyAt(i);
					final I item = (I) listAdapter.getItem(p);
					checkedItems.add(item);
				}
			}
		}
		return checkedItems;
	}

	protected void uncheckAllItems() {
		final SparseBooleanArray checkedItemPositions = views.listView.getCheckedItemPositions();
		if (checkedItemPositions != null) {
			for (int i = 0; i < checkedItemPositions.size(); i++) {
				if (checkedItemPositions.valueAt(i)) {
					final int p = checkedItemPositions.keyAt(i);
					views.listView.setItemChecked(p, false);
				}
			}
		}
		// Redraws the rows after their checked state changes.
		refreshList();
	}

	public void onClickTopButton(final View view) {
		// Asynchronous creation is tried first: a non-null handle means a callback will follow, so
		// only the progress display starts here. A null handle falls back to createNewListItem,
		// and a null item opens nothing. The editor is opened without touching editedItemIndex,
		// normally -1, so its result is appended.
		final AsyncHandle<I> asyncTask = createNewListItemAsync(newItem -> {
			endTopButtonProgressDisplay(null);
			startListItemActivity(newItem);
		}, this::endTopButtonProgressDisplay);
		if (asyncTask != null) {
			startTopButtonProgressDisplay();
		} else {
			final I newItem = createNewListItem();
			if (newItem != null) {
				startListItemActivity(newItem);
			}
		}
	}

	protected AsyncHandle<I> createNewListItemAsync(ResultHandler<I> onSuccess, ExceptionHandler onFailure) {
		// Returning null signals that no asynchronous creation exists.
		return null;
	}

	protected I createNewListItem() {
		throw new UnsupportedOperationException();
	}

	protected void onItemClick(final int position, final View view, final int index, final I item) {
		onItemSelected(index, item);
	}

	protected void onItemSelected(final int index, final I t) {
		editListItem(index, t);
	}

	protected void onItemLongClick(final int position, final View view, final int index, final I t) {
		// Subclasses add entries by overriding getItemOptions and calling super.
		getItemOptions(position, view, index, t).finish();
	}

	protected Alert.Options getItemOptions(final int position, final View view, final int index, final I item) {
		final Alert.Options options = Alert.options(this, R.string.prompt_action);
		if (canDeleteListItem(index, item)) {
			// Shown only when canDeleteListItem allows it; the user confirms before the item at
			// this unfiltered index is removed.
			options.add(R.string.list_dialog_opt_line_delete, () -> deleteListItemPrompt(index));
		}
		return options;
	}

	protected boolean canDeleteListItem(final int index, final I item) {
		return false;
	}

	protected void editListItem(final int editedItemIndex, final I item) {
		// Recorded before the editor starts, so onActivityResult knows which entry to replace.
		state.editedItemIndex = editedItemIndex;
		startListItemActivity(item);
	}

	protected void deleteListItemPrompt(final int index) {
		Alert.prompt(this, R.string.prompt_delete_list_item, () -> removeItem(index));
	}

	public void onClickBottomButton(final View view) {
		// Passes every item, including those hidden by the filter; the default finishWithItems
		// does nothing.
		finishWithItems(listAdapter.getUnfilteredItems());
	}

	void startListItemActivity(final I item) {
		final Class<?> listItemActivityClass = getListItemEditorActivityClass();
		// With no editor class, the default, tapping an item does nothing further.
		if (listItemActivityClass == null) return;
		final IntentEncoder intentEncoder = new IntentEncoder(this, listItemActivityClass);
		// The editor reads the item under this key and returns it under the same key through
		// returnListItem.
		intentEncoder.put(ListItemEditor.LIST_ITEM, item);
		fillListItemActivityIntent(item, intentEncoder);
		startActivityForResult(intentEncoder.finish(), REQUEST_EDIT_LIST_ITEM);
	}

	protected void fillListItemActivityIntent(final I item, final IntentEncoder intentEncoder) {
	}

	protected Class<?> getListItemEditorActivityClass() {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(final int requestCode, final int resultCode, final IntentDecoder intentDecoder) {
		super.onActivityResult(requestCode, resultCode, intentDecoder);

		if (requestCode != REQUEST_EDIT_LIST_ITEM) {
			return;
		}
		// Example: after editing index 3 and pressing OK, item 3 is replaced and the index returns
		// to -1; a cancel also resets it, so a later new item is not written into the old slot.
		if (resultCode == RESULT_OK) {
			final I editedItem = intentDecoder.getModel(ListItemEditor.LIST_ITEM);
			if (state.editedItemIndex == -1) {
				addItem(editedItem);
			} else {
				replaceItem(state.editedItemIndex, editedItem);
				state.editedItemIndex = -1;
			}
			state.hasUnsavedData = true;
		} else {
			state.editedItemIndex = -1;
		}
	}

	protected void finishWithItems(List<I> items) {
	}

	protected I getItem(int index) {
		return listAdapter.getUnfilteredItem(index);
	}

	protected List<I> getItems() {
		return listAdapter.getUnfilteredItems();
	}

	protected I getVisibleItem(int index) {
		return listAdapter.getVisibleItem(index);
	}

	protected List<I> getVisibleItems() {
		return listAdapter.getVisibleItems();
	}

	protected void addItem(int index, I item) {
		listAdapter.add(index, item);
		afterItemsChanged();
	}

	protected void addItem(I item) {
		listAdapter.add(item);
		afterItemsChanged();
	}

	/**
	 * Only this mutator re-runs the filter; the others call afterItemsChanged alone.
	 */
	protected void addItems(Collection<? extends I> items) {
		listAdapter.addAll(items);
		afterItemsChanged();
		refreshFilter();
	}

	protected void removeItem(int index) {
		listAdapter.remove(index);
		afterItemsChanged();
	}

	protected void removeItem(I item) {
		listAdapter.remove(item);
		afterItemsChanged();
	}

	protected void removeItems(List<I> items) {
		for (I item : items) {
			listAdapter.remove(item);
		}
		afterItemsChanged();
	}

	protected void replaceItem(int index, I item) {
		listAdapter.set(index, item);
		afterItemsChanged();
	}

	protected void clearItems() {
		listAdapter.clear();
		afterItemsChanged();
	}

	protected void setSpecialItems(Collection<? extends ListAdapter.SpecialItem> items) {
		listAdapter.setSpecialItems(items);
	}

	protected Collection<? extends ListAdapter.SpecialItem> getSpecialItems() {
		return listAdapter.getSpecialItems();
	}

	protected void afterItemsChanged() {
		// The empty text is not shown while the fetch progress bar is visible, so it never appears
		// under the spinner.
		if (listAdapter.isEmpty() && !views.listItemsProgressBar.isShown())
			views.noListItemsTextView.setVisibility(View.VISIBLE);
		else
			views.noListItemsTextView.setVisibility(View.GONE);
	}

	protected void refreshList() {
		listAdapter.notifyDataSetChanged();
	}

	protected void scrollTo(int index) {
		views.listView.smoothScrollToPosition(index);
	}

	protected void refreshFilter() {
		filterItems(views.filterEditText.getText().toString());
	}

	protected void filterItems(String filterString) {
		// Shown at once and hidden by the adapter's completion callback.
		startFilterProgressDisplay();

		// Normalises the two "no filter" forms: with applyNullFilter false an empty string becomes
		// null, and with it true null becomes "". Example: clearing the field calls
		// filterItems(null), which with the default stays null.
		if (filterString == null) {
			if (applyNullFilter()) {
				filterString = "";
			}
		} else if (filterString.isEmpty() && !applyNullFilter()) {
			filterString = null;
		}

		listAdapter.filter(filterString, this::endFilterProgressDisplay);
	}

	protected boolean applyNullFilter() {
		return false;
	}

	protected boolean itemMatchesFilter(final I item, final String filter) {
		// Goes through defaultItemMatchesFilter because the adapter's own override routes back
		// here; calling the adapter's itemMatchesFilter directly would recurse.
		return listAdapter.defaultItemMatchesFilter(item, filter);
	}

	private void startFilterProgressDisplay() {
		views.filterProgressBar.setVisibility(View.VISIBLE);
	}

	private void endFilterProgressDisplay() {
		views.filterProgressBar.setVisibility(View.GONE);
	}

	protected void startTopButtonProgressDisplay() {
		views.topButton.setEnabled(false);
		views.topButtonProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Serves both as the failure callback and, called with null, as the end of a successful
	 * creation.
	 */
	protected void endTopButtonProgressDisplay(final Exception exception) {
		views.topButton.setEnabled(true);
		views.topButtonProgressBar.setVisibility(View.GONE);
		reportException(exception);
	}

	/**
	 * Hides the list and the empty text; endFetchProgressDisplay shows the list again and the
	 * empty text only if no items arrived.
	 */
	protected void startFetchProgressDisplay() {
		views.noListItemsTextView.setVisibility(View.GONE);
		views.listLayout.setVisibility(View.GONE);
		views.listItemsProgressBar.setVisibility(View.VISIBLE);
	}

	protected void endFetchProgressDisplay() {
		endFetchProgressDisplay(null);
	}

	protected void endFetchProgressDisplay(final Exception exception) {
		if (listAdapter.isEmpty()) {
			views.noListItemsTextView.setVisibility(View.VISIBLE);
		}
		views.listLayout.setVisibility(View.VISIBLE);
		views.listItemsProgressBar.setVisibility(View.GONE);
		reportException(exception);
	}

	protected void startBottomButtonProgressDisplay() {
		// Marks a transaction as running in the base activity; endBottomButtonProgressDisplay
		// clears it.
		setTransactionInProgress(true);
		views.bottomButton.setEnabled(false);
		views.bottomButtonProgressBar.setVisibility(View.VISIBLE);
	}

	protected void endBottomButtonProgressDisplay() {
		endBottomButtonProgressDisplay(null);
	}

	protected void endBottomButtonProgressDisplay(final Exception exception) {
		setTransactionInProgress(false);
		views.bottomButton.setEnabled(true);
		views.bottomButtonProgressBar.setVisibility(View.GONE);
		reportException(exception);
	}

	@Override
	public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id,
										  final boolean checked) {
	}

	// no contextual action mode
	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
	}

	public void onClickFilterSelectionButton(final View view) {
	}

	/**
	 * Routes each adapter hook to an activity method, so subclasses override the activity rather
	 * than the adapter.
	 */
	private class ProxyListAdapter extends ListAdapter<I, V> {
		private ProxyListAdapter(final BaseActivity<?> activity) {
			super(activity);
		}

		@Override
		protected int getItemLayoutId() {
			return listItemLayout();
		}

		@Override
		protected V makeItemViews() {
			return makeListItemViews();
		}

		@Override
		protected int getSpecialItemLayoutId() {
			return listSpecialItemLayout();
		}

		@Override
		protected ViewsDeclarator makeSpecialItemViews() {
			return makeListSpecialItemViews();
		}

		@Override
		protected void prepareView(ListItemView<V, I> view) {
			ListActivity.this.prepareView(view);
		}

		@Override
		protected void prepareSpecialItemView(ListItemView<?, SpecialItem> view) {
			ListActivity.this.prepareSpecialItemView(view);
		}

		@Override
		protected boolean itemMatchesFilter(I item, String filter) {
			return ListActivity.this.itemMatchesFilter(item, filter);
		}

		/**
		 * Exposes the superclass matching so the activity's default can reach it without going
		 * through the override above.
		 */
		private boolean defaultItemMatchesFilter(I item, String filter) {
			return super.itemMatchesFilter(item, filter);
		}
	}

	private class FilterTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(final Editable editable) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
			// Every keystroke cancels the pending filter run, so only the last change within 500
			// ms is applied.
			if (delayedFilterHandler != null) {
				delayedFilterHandler.tryCancel();
				delayedFilterHandler = null;
			}

			// Example: typing "a" then "b" quickly schedules a run for "a", cancels it on "b", and
			// filters once about 500 ms later; clearing the field filters at once with null.
			if (sequence.length() > 0) {
				startFilterProgressDisplay();
				delayedFilterHandler = Async.runOnMainLoop(500L, () -> {
					// Cleared first so the next keystroke does not try to cancel a run that has
					// already started.
					delayedFilterHandler = null;
					filterItems(sequence.toString());
				});
			} else {
				filterItems(null);
			}
		}
	}
}
