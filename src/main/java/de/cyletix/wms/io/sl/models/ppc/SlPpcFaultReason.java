/*
 * Exposes one fault reason that may arrive in either of two fields.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Str;

public class SlPpcFaultReason implements Model {
    public String U_Reason;
    public String U_FaultReason;

    /**
     * Returns U_Reason, or U_FaultReason through Str.ifEmpty when U_Reason is empty.
     */
    public String reason() {
        return Str.ifEmpty(U_Reason, U_FaultReason);
    }
}
