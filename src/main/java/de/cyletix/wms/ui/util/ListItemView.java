/*
 * A checkable FrameLayout used as a list row. Checked rows turn blue, and unchecking restores the
 * last background set through setBackgroundResource. The binding adapter fills position, views and
 * item.
 */
package de.cyletix.wms.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import de.cyletix.wms.R;

public class ListItemView<V extends ViewsDeclarator, I> extends FrameLayout implements Checkable {

    public int position;
    public V views;
    public I item;
    private boolean isChecked;
    private int backgroundResource;

    {
        // Runs right after the FrameLayout constructor, so every new row starts unchecked with a
        // transparent background.
        reset();
    }

    public ListItemView(final Context context) {
        super(context);
    }

    public ListItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }


    public void reset() {
        isChecked = false;
        backgroundResource = R.color.transparent;
        super.setBackgroundResource(backgroundResource);
    }

    @Override
    public void setChecked(final boolean isChecked) {
        this.isChecked = isChecked;

        if (this.isChecked) {
            super.setBackgroundResource(R.color.blue);

        } else {
            super.setBackgroundResource(backgroundResource);
        }
    }

    /**
     * Remembers the resource as the unchecked background, and also shows it at once, even while
     * the row is checked.
     */
    @Override
    public void setBackgroundResource(final int backgroundResource) {
        this.backgroundResource = backgroundResource;
        super.setBackgroundResource(backgroundResource);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }
}
