/*
 * Base adapter for lists of Model items that can be text-filtered in the background and mixed with
 * non-clickable special rows. items holds everything. visibleItems is either a live read-only view
 * of items or a filtered snapshot. displayItems merges visibleItems with specialItems and is what
 * the ListView sees. Every mutation clears the filter synchronously. Subclasses supply the row
 * layout, the views holder and the binding, and must override the three special-item hooks before
 * setting special items.
 */
package de.cyletix.wms.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class ListAdapter<I extends Model, V extends ViewsDeclarator> extends BaseAdapter {

    private final BaseActivity<?> context;
    private final List<I> items = new ArrayList<>();
    private final List<I> unfilteredItems = Collections.unmodifiableList(items);
    private List<I> visibleItems = unfilteredItems;
    private List<SpecialItem> specialItems = Collections.emptyList();
    private List<Object> displayItems = Collections.emptyList();
    /**
     * Pending background filter. A new filter call tries to cancel it so that an older result
     * cannot replace a newer one.
     */
    private AsyncHandle<List<I>> filterAsyncHandle;

    /**
     * An extra row placed after the visible item at getRelatedIndex. getOrder sorts rows that
     * share an index.
     */
    public interface SpecialItem {

        int getRelatedIndex();
        int getOrder();
    }

    public ListAdapter(final BaseActivity<?> context) {
        this.context = context;
    }

    /**
     * These defaults throw, but only getView calls them, and only for special rows.
     */
    protected int getSpecialItemLayoutId() {
        throw new UnsupportedOperationException();
    }

    protected ViewsDeclarator makeSpecialItemViews() {
        throw new UnsupportedOperationException();
    }

    protected void prepareSpecialItemView(final ListItemView<?, SpecialItem> itemView) {
        throw new UnsupportedOperationException();

    }

    private void resetFilter() {
        filter(null, null);
    }

    /**
     * A null filter restores the full list at once. Otherwise the work runs through Async on a
     * copy of items taken here, so later adds and removes do not disturb it. The result becomes
     * visibleItems, the display list is rebuilt, and onFilterComplete runs after
     * notifyDataSetChanged. Errors go to context.reportException.
     */
    public void filter(final String filter, final Runnable onFilterComplete) {
        if (filterAsyncHandle != null) {
            filterAsyncHandle.tryCancel();
        }

        if (filter == null) {
            visibleItems = unfilteredItems;
            refreshDisplayItems();
            notifyDataSetChanged();
            Util.run(onFilterComplete);
            return;
        }

        final List<I> items = new ArrayList<>(ListAdapter.this.items);

        filterAsyncHandle = Async.run(() -> {
            final String lowerCaseFilter = filter.toLowerCase();
            return Fn.filter(items, item -> itemMatchesFilter(item, lowerCaseFilter));
        }, filteredItems -> {
            visibleItems = Collections.unmodifiableList(filteredItems);
            refreshDisplayItems();
            notifyDataSetChanged();
            Util.run(onFilterComplete);
        }, context::reportException);
    }

    /**
     * Example: visible items A, B, C and sorted special items with related indices 0, 0, 2 give A,
     * s0, s1, B, C, s2. Related indices are positions in visibleItems, so after filtering they
     * refer to filtered positions.
     */
    private void refreshDisplayItems() {
        if (specialItems.isEmpty()) {
            displayItems = Collections.unmodifiableList(visibleItems);
        } else {
            final int visibleItemCount = visibleItems.size();
            final int specialItemCount = specialItems.size();
            displayItems = new ArrayList<>(visibleItemCount + specialItemCount);

            // special items are placed right after the visible item at their related index;
            // those that were not placed are appended at the end
            int j = 0;
            for (int i = 0; i < visibleItemCount; i++) {
                for (; j < specialItemCount; j++) {
                    final SpecialItem specialItem = specialItems.get(j);

                    // Special items are taken in sorted order, so the first one that does not fit
                    // here holds back all later ones.
                    if (specialItem.getRelatedIndex() + 1 != i) {
                        break;
                    }

                    displayItems.add(specialItem);
                }

                displayItems.add(visibleItems.get(i));
            }

            for (; j < specialItemCount; j++) {
                displayItems.add(specialItems.get(j));
            }
        }
    }

    /**
     * The filter arrives lower-cased, and an empty filter matches everything. Items that are not
     * Filterable match by case-insensitive substring of toString.
     */
    protected boolean itemMatchesFilter(final I item, final String filter) {
        if(filter.isEmpty()) {
            return true;
        }

        return item instanceof Filterable ? ((Filterable) item).matchesFilter(filter) : item.toString().toLowerCase().contains(filter);
    }

    /**
     * Each change clears any active text filter, so the whole list becomes visible again.
     */
    public final void add(final I item) {
        items.add(item);
        resetFilter();
    }

    public final void add(final int index, final I item) {
        items.add(index, item);
        resetFilter();
    }

    public final void addAll(final Collection<? extends I> items) {
        this.items.addAll(items);
        resetFilter();
    }

    public final void remove(final I item) {
        items.remove(item);
        resetFilter();
    }

    public final void remove(final int index) {
        items.remove(index);
        resetFilter();
    }

    public final void set(final int index, final I item) {
        items.set(index, item);
        resetFilter();
    }

    public final void clear() {
        items.clear();
        resetFilter();
    }

    public final void setSpecialItems(final Collection<? extends SpecialItem> specialItems) {
        if (specialItems == null || specialItems.isEmpty()) {
            this.specialItems = Collections.emptyList();
        } else {
            this.specialItems = new ArrayList<>(specialItems);
            Collections.sort(this.specialItems, Fn.intComparator(SpecialItem::getRelatedIndex, SpecialItem::getOrder));
        }

        refreshDisplayItems();
    }

    public int getUnfilteredItemCount() {
        return unfilteredItems.size();
    }

    public I getUnfilteredItem(final int index) {
        return unfilteredItems.get(index);
    }

    /**
     * Compares by identity, not equals.
     */
    public int getUnfilteredItemIndex(final I item) {
        return Fn.indexOf(unfilteredItems, i -> i == item);
    }

    public I getVisibleItem(final int index) {
        return visibleItems.get(index);
    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    /**
     * Checks the unfiltered list, so isEmpty stays false while a filter that hides every item
     * leaves getCount at 0.
     */
    @Override
    public boolean isEmpty() {
        return unfilteredItems.isEmpty();
    }

    /**
     * Positions include special rows. For a special row this calls Util.error and, if that
     * returns, yields null.
     */
    @Override
    public I getItem(final int position) {
        final Object item = displayItems.get(position);
        if(item instanceof SpecialItem) {
            Util.error("Invalid index.");
            return null;
        }
        return (I) item;
    }

    /**
     * Ids are positions, so they shift when the filter or the special items change.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Type 0 is for regular items and type 1 for special rows. ListView only passes back a
     * convertView of the same type, so the casts in getView match.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(final int position) {
        return !(displayItems.get(position) instanceof SpecialItem);
    }

    @Override
    public int getItemViewType(final int position) {
        return displayItems.get(position) instanceof SpecialItem ? 1 : 0;
    }

    /**
     * A recycled row is reset to unchecked and transparent before binding. A new row gets the
     * layout inflated into it and keeps its views holder for reuse.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Object item = displayItems.get(position);

        if(item instanceof SpecialItem) {
            ListItemView<?, SpecialItem> listItemView = (ListItemView) convertView;
            if (listItemView == null) {
                listItemView = new ListItemView<>(context);
                View.inflate(context, getSpecialItemLayoutId(), listItemView);
                ((ListItemView<ViewsDeclarator, SpecialItem>) listItemView).views = makeSpecialItemViews().init(listItemView);
            } else {
                listItemView.reset();
            }
            listItemView.position = position;
            listItemView.item = (SpecialItem) item;
            prepareSpecialItemView(listItemView);
            return listItemView;
        }

        ListItemView<V, I> listItemView = (ListItemView<V, I>) convertView;

        if (listItemView == null) {
            listItemView = new ListItemView<V, I>(context);
            View.inflate(context, getItemLayoutId(), listItemView);
            listItemView.views = (V) makeItemViews().init(listItemView);
        } else {
            listItemView.reset();
        }

        listItemView.position = position;
        listItemView.item = (I) item;
        prepareView(listItemView);
        return listItemView;
    }

    protected abstract void prepareView(final ListItemView<V, I> itemView);

    protected abstract V makeItemViews();

    protected abstract int getItemLayoutId();

    public List<SpecialItem> getSpecialItems() {
        return specialItems;
    }

    public List<I> getUnfilteredItems() {
        return unfilteredItems;
    }

    public List<I> getVisibleItems() {
        return visibleItems;
    }
}
