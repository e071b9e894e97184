/*
 * Input document type; its WithLines subtype also carries the DocumentLines list.
 */
package de.cyletix.wms.io.sl.models.prr;

import de.cyletix.wms.io.sl.models.base.SlInputDoc;

import java.util.List;

public class SlPrrDoc extends SlInputDoc {

    public static class WithLines extends SlPrrDoc {
        public List<SlPrrLine> DocumentLines;
    }

}
