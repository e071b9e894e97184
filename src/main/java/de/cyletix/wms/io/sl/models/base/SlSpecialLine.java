/*
 * Turns a TextLine into a text special line placed after a given line, keeping its order and text
 * and always using the dslt_Text type.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.util.Model;

public class SlSpecialLine implements Model {
    public int AfterLineNumber;
    public int OrderNumber;
    public Type LineType;
    public String LineText;
    public int LineNum;
    /**
     * LineNum stays 0 because the constructor never sets it.
     */
    public SlSpecialLine(TextLine textLine) {
        AfterLineNumber = textLine.afterLineId;
        OrderNumber = textLine.order;
        LineType = Type.dslt_Text;
        LineText = textLine.text;
    }
    public static enum Type {
        dslt_Subtotal,
        dslt_Text
    }
}
