/*
 * Maps one button configuration row onto a ButtonConfig for the domain layer.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.models.ppc.ButtonConfig;
import de.cyletix.wms.models.ppc.ButtonType;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

public class SlPpcButton implements Model {
    public String       U_Id;
    public ButtonType   U_TimeType;
    public String       U_StartTitle;
    public String       U_StopTitle;
    public String       U_Department;
    public String       U_RouteStage;


    /**
     * Each field is copied unchanged, so nulls pass through. The time type is the one exception:
     * when it is null it falls back to ButtonType.None, so cfg.type is never null.
     */
    public ButtonConfig toButtonConfig() {
        ButtonConfig cfg = new ButtonConfig();
        cfg.id = U_Id;
        cfg.department = U_Department;
        cfg.routeStage = U_RouteStage;
        cfg.type = Util.ifNull(U_TimeType, ButtonType.None);
        cfg.startTitle = U_StartTitle;
        cfg.stopTitle = U_StopTitle;
        return cfg;
    }
}
