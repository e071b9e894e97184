/*
 * Base list screen for Day items: subclasses supply the days, while this class fixes the layouts,
 * hides the filter and renders each row. Each row shows the formatted date and the day name, and
 * today's row gets a " (heute)" suffix and bold text. A week header with weekOfYear appears above
 * the first row and above every day whose dayOfWeek is 1, so the list reads as groups by week.
 */
package de.cyletix.wms.ui.cheese;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

public abstract class AbstractDaysActivity
        extends ListActivity<ListActivity.State<Day>, Day, AbstractDaysActivity.LineViews> {

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        views.filterLayout.setVisibility(View.GONE);
    }

    @Override
    protected int headerLayout() {
        return R.layout.frame_generic_empty;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.frame_generic_empty;
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_cheese_days;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, Day> listItemView) {
        LineViews views = listItemView.views;
        Day day = listItemView.item;
        // Position 0 also gets a header so a list that starts mid-week still labels its first
        // group; a day with dayOfWeek 1 further down starts a new group.
        if (day.dayOfWeek == 1 || listItemView.position == 0) {
            views.weekHeaderLayout.setVisibility(View.VISIBLE);
            views.weekTextView.setText(getString(R.string.cheese_days_text_week, day.weekOfYear));
        } else {
            views.weekHeaderLayout.setVisibility(View.GONE);
        }
        SpannableStringBuilder dayInfo = new SpannableStringBuilder();
        dayInfo.append(DF.format(day.date)).append(", ").append(day.name);
        if (day.isToday()) {
            dayInfo.append(" (heute)");
            // The span runs from 0 to the full length, so date, name and suffix all turn bold, not
            // just the suffix.
            dayInfo.setSpan(new StyleSpan(Typeface.BOLD), 0, dayInfo.length(), 0);
        }
        views.dayTextView.setText(dayInfo);
    }

    static class LineViews extends ViewsDeclarator {

        private ViewGroup weekHeaderLayout;
        private TextView weekTextView;
        private TextView dayTextView;
    }
}
