/*
 * Input document type; its WithLines subtype also carries the DocumentLines list.
 */
package de.cyletix.wms.io.sl.models.rrr;

import de.cyletix.wms.io.sl.models.base.SlInputDoc;

import java.util.List;

public class SlRrrDoc extends SlInputDoc {

    public static class WithLines extends SlRrrDoc {
        public List<SlRrrLine> DocumentLines;
    }

}
