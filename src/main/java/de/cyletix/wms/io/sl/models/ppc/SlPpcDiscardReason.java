/*
 * Carries a single discard reason text in U_Reason, read as a list item.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.util.Model;

public class SlPpcDiscardReason implements Model {
    public String U_Reason;
}
