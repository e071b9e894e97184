/*
 * Fetches all events once on creation and lists each with its name and its from–to date range.
 * Rows whose range includes the current moment get a green background.
 */
package de.cyletix.wms.ui.cheese.evts;

import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.cheese.evts.Event;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * lists Evts Events
 */
public class EvtsEventsActivity extends ListActivity<ListActivity.State<Event>, Event, EvtsEventsActivity.ListItemViews> {

    static class ListItemViews extends ViewsDeclarator {

        TextView nameTextView;
        TextView dateTextView;

    }

    @Override protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);
        startFetchProgressDisplay();
        // Progress is shown until the list arrives. The same progress-ending method is also passed
        // as the error callback.
        B1IO.in().getEvents(this::handleEvents, this::endFetchProgressDisplay);
    }

    private void handleEvents(List<Event> events) {
        endFetchProgressDisplay();
        addItems(events);
    }

    @Override protected int listItemLayout() {
        return R.layout.list_item_evts_event;
    }

    @Override protected ListItemViews makeListItemViews() {
        return new ListItemViews();
    }

    @Override protected void prepareView(ListItemView<ListItemViews, Event> itemView) {
        ListItemViews views = itemView.views;
        Event event = itemView.item;
        views.nameTextView.setText(event.name);
        views.dateTextView.setText(String.format(Locale.US, "%s - %s", DF.format(event.from), DF.format(event.to)));
        Date now = new Date();
        // Both bounds are inclusive, and "now" is taken each time a row is bound. An event running
        // from Monday 00:00 to Friday 00:00 is green at Friday 00:00 exactly, but not one
        // millisecond later once the row is rebound.
        if (event.from.compareTo(now) <= 0 && event.to.compareTo(now) >= 0)
            itemView.setBackgroundResource(R.color.green);
        else
            itemView.setBackgroundResource(R.color.transparent);
    }

}
