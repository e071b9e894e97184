/*
 * Shows PPC attribute titles and values in twelve fixed text-view slots. A caller-supplied
 * PositionGetter maps each AttrConfig to a 1-based slot. Both fill routines first hide every slot,
 * then show only the slots a config maps into range and, where values are given, that hold a
 * non-null value. A shared back-navigation helper asks the user to confirm before a step is
 * cancelled.
 */
package de.cyletix.wms.ui.ppc;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;

import java.util.List;

public class PpcUiUtil {

    //<editor-fold desc="Titles">

    public static void fillAttrTitles(
            Object views,
            List<AttrConfig> attrConfigs,
            PositionGetter positionGetter,
            AttrValue[] defaultValues
    ) {
        // Hiding every slot first means a slot no config maps to stays hidden, even if an earlier
        // call on the same views had shown it.
        TextView[] titleViews = getTitleViews(views);
        for (TextView tv : titleViews) {
            tv.setVisibility(View.GONE);
        }
        for (AttrConfig config : attrConfigs) {
            // Positions are 1-based, so position 3 selects index 2, the third slot; a position of
            // 0 or above 12 gives an index the next check skips.
            int viewIndex = positionGetter.getPosition(config) - 1;
            // A null defaultValues array disables the value checks, so every in-range config gets
            // its title; otherwise a slot past the end of the array is skipped.
            if (viewIndex < 0 || viewIndex >= titleViews.length
                    || defaultValues != null && viewIndex >= defaultValues.length) {
                continue;
            }
            TextView textView = titleViews[viewIndex];
            // A null default value keeps the title hidden, just as the array overload of fillAttrs
            // leaves a null value's slot hidden, so title and value rows match when both get the
            // same array.
            if (defaultValues != null && defaultValues[viewIndex] == null) {
                continue;
            }
            textView.setVisibility(View.VISIBLE);
            textView.setText(config.title);
        }
    }

    /**
     * The order of these twelve fields is not what counts; getTitleViews fixes slot order by
     * listing them from 1 to 12.
     */
    private static class TitleViews extends ViewsDeclarator {
        private TextView attr1TitleTextView;
        private TextView attr2TitleTextView;
        private TextView attr3TitleTextView;
        private TextView attr4TitleTextView;
        private TextView attr5TitleTextView;
        private TextView attr6TitleTextView;
        private TextView attr7TitleTextView;
        private TextView attr8TitleTextView;
        private TextView attr9TitleTextView;
        private TextView attr10TitleTextView;
        private TextView attr11TitleTextView;
        private TextView attr12TitleTextView;
    }

    /**
     * Each call builds a fresh declarator from the given views and returns attr1 to attr12 at
     * indexes 0 to 11, matching position minus one.
     */
    private static TextView[] getTitleViews(Object views) {
        TitleViews titleViews = new TitleViews().init(views);
        return new TextView[] {
                titleViews.attr1TitleTextView,
                titleViews.attr2TitleTextView,
                titleViews.attr3TitleTextView,
                titleViews.attr4TitleTextView,
                titleViews.attr5TitleTextView,
                titleViews.attr6TitleTextView,
                titleViews.attr7TitleTextView,
                titleViews.attr8TitleTextView,
                titleViews.attr9TitleTextView,
                titleViews.attr10TitleTextView,
                titleViews.attr11TitleTextView,
                titleViews.attr12TitleTextView
        };
    }

    //</editor-fold>

    //<editor-fold desc="Attributes">

    public static void fillAttrs(
            Object views,
            List<AttrConfig> attrConfigs,
            PositionGetter positionGetter,
            AttrValue[] attrValues,
            PpcTask ppcTask
    ) {
        // Resolves the twelve value views from the views object, then uses the array overload for
        // the actual filling.
        fillAttrs(getAttrViews(views), attrConfigs, positionGetter, attrValues, ppcTask);
    }

    private static class AttrViews extends ViewsDeclarator {
        private TextView attr1TextView;
        private TextView attr2TextView;
        private TextView attr3TextView;
        private TextView attr4TextView;
        private TextView attr5TextView;
        private TextView attr6TextView;
        private TextView attr7TextView;
        private TextView attr8TextView;
        private TextView attr9TextView;
        private TextView attr10TextView;
        private TextView attr11TextView;
        private TextView attr12TextView;
    }

    /**
     * Public so a caller can resolve the value views once and pass the array to the array overload
     * of fillAttrs itself.
     */
    public static TextView[] getAttrViews(Object views) {
        AttrViews attrViews = new AttrViews().init(views);
        return new TextView[] {
                attrViews.attr1TextView,
                attrViews.attr2TextView,
                attrViews.attr3TextView,
                attrViews.attr4TextView,
                attrViews.attr5TextView,
                attrViews.attr6TextView,
                attrViews.attr7TextView,
                attrViews.attr8TextView,
                attrViews.attr9TextView,
                attrViews.attr10TextView,
                attrViews.attr11TextView,
                attrViews.attr12TextView
        };
    }

    /**
     * Unlike fillAttrTitles, attrValues may not be null here: its length is read before any config
     * is checked.
     */
    public static void fillAttrs(
            TextView[] attrViews,
            List<AttrConfig> attrConfigs,
            PositionGetter positionGetter,
            final AttrValue[] attrValues,
            PpcTask ppcTask
    ) {
        for (TextView tv : attrViews) {
            tv.setVisibility(View.GONE);
        }
        int attrValuesCount = attrValues.length;
        int attrViewsCount = attrViews.length;
        for (int i = 0, end = attrConfigs.size(); i < end; i++) {
            int viewIndex = positionGetter.getPosition(attrConfigs.get(i)) - 1;
            // A config is skipped if its slot is out of range for either the views or the values,
            // so arrays of different lengths cannot cause an index error.
            if (viewIndex < 0 || viewIndex >= attrViewsCount || viewIndex >= attrValuesCount) {
                continue;
            }
            AttrValue attrValue = attrValues[viewIndex];
            if (attrValue == null) {
                continue;
            }
            TextView textView = attrViews[viewIndex];
            textView.setVisibility(View.VISIBLE);
            // The shown text is computed by the attribute value from the given task, not stored on
            // the value itself.
            textView.setText(attrValue.get(ppcTask));
        }
    }

    /**
     * Returns the 1-based slot of an attribute; 0 or a value above the slot count hides that
     * attribute.
     */
    public interface PositionGetter {
        int getPosition(AttrConfig attrConfig);
    }

    //</editor-fold>

    public static void promptForStepCancellation(BaseActivity<?> activity) {
        // Only on confirmation is the result set to RESULT_FIRST_USER before finishing, so the
        // starting activity can tell a cancelled step from RESULT_OK or RESULT_CANCELED.
        Alert.prompt(activity, R.string.prompt_cancel, () -> {
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
        });
    }

}
