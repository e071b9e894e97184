/*
 * Holds one attribute configuration row, with fields named after their U_-prefixed source columns,
 * and converts it into an AttrConfig.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

public class SlPpcAttr implements Model {
    public String       U_Title;
    public Integer      U_PositionInOverview;
    public Integer      U_PositionInDetails;
    public Integer      U_PositionInSteps;
    public Origin       U_Origin;
    public String       U_FieldName;
    public String       U_RouteStage;


    public enum Origin { RDR, RDR_LINE, WOR, ITM, ITM_TREE_RDR, CUSTOM }


    /**
     * Copies only the title and the three positions: a null title becomes an empty string and a
     * null position becomes 0. Origin, field name and route stage stay on this object and are not
     * carried over.
     */
    public AttrConfig toAttrConfig() {
        AttrConfig cfg = new AttrConfig();
        cfg.title = Util.ifNull(U_Title, "");
        cfg.positionInOverview = Util.ifNull(U_PositionInOverview, 0);
        cfg.positionInDetails = Util.ifNull(U_PositionInDetails, 0);
        cfg.positionInSteps = Util.ifNull(U_PositionInSteps, 0);
        return cfg;
    }
}
