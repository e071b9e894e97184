/*
 * Carries a single parameter string in U_Param, read as a list item.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.util.Model;

public class SlPpcVpParam implements Model {
    public String U_Param;
}
