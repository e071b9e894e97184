/*
 * Immutable text line shown in a list through ListAdapter.SpecialItem, which receives order as its
 * order and afterLineId as its related index. The text is passed through Util.ifNull with an
 * empty-string default.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.ui.util.ListAdapter;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

public class TextLine implements Model, ListAdapter.SpecialItem {
    public final int id;
    public final int afterLineId;
    public final int order;
    public final String text;

    public TextLine(int id, int afterLineId, int order, String text) {
        this.id = id;
        this.afterLineId = afterLineId;
        this.order = order;
        this.text = Util.ifNull(text, "");
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public int getRelatedIndex() {
        return afterLineId;
    }
}
