/*
 * Holds a resource's code, group, name, unit, barcode and time per unit, plus a route stage field
 * for the ppc profile.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;

public class SlResource implements Model {
    public String Code;
    public Integer Group;
    public String Name;
    public String UnitOfMeasure;
    public String CodeBar;
    public String VisCode;
    public Integer TimePerUnits;

    @ForProfile("ppc")
    public String U_PPC_RouteStage;
}
