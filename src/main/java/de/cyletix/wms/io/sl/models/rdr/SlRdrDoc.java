/*
 * Input document type that adds two string fields, each tagged for one profile; the WithLines
 * subtype also carries the DocumentLines list.
 */
package de.cyletix.wms.io.sl.models.rdr;

import de.cyletix.wms.io.sl.models.base.SlInputDoc;
import de.cyletix.wms.io.sl.util.ForProfile;

import java.util.List;

public class SlRdrDoc extends SlInputDoc {

    @ForProfile("euro")
    public String U_IsPrime;

    @ForProfile("diamond")
    public String U_OrderType;

    public static class WithLines extends SlRdrDoc {
        public List<SlRdrLine> DocumentLines;
    }

}
