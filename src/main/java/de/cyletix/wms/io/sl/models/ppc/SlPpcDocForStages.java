/*
 * Holds a document's stage entries and its lines; each line can report whether it is a resource.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.util.Model;

import java.util.List;

public class SlPpcDocForStages implements Model {
    public List<Stage> ProductionOrdersStages;
    public List<Line> ProductionOrderLines;

    public static class Stage {
        public int StageEntry;
    }

    public static class Line {
        public String ItemType;
        public String ItemNo;

        /**
         * Returns true only when the fifth character of ItemType is 'R'. A null ItemType gives
         * false, and a non-null ItemType shorter than five characters makes charAt throw
         * StringIndexOutOfBoundsException.
         */
        public boolean isResource() {
            return ItemType != null && ItemType.charAt(4) == 'R';
        }
    }
}
