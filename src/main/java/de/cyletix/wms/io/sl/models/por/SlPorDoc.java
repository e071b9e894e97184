/*
 * Extends the shared input document model; its nested WithLines variant also carries the
 * document's line list.
 */
package de.cyletix.wms.io.sl.models.por;

import de.cyletix.wms.io.sl.models.base.SlInputDoc;

import java.util.List;

public class SlPorDoc extends SlInputDoc {

    public static class WithLines extends SlPorDoc {
        public List<SlPorLine> DocumentLines;
    }
}
