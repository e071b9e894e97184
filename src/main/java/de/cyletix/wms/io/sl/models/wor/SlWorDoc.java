/*
 * Production order as read from the Service Layer, with header quantities and dates, a status
 * enum, optional origin references and nested lists of component lines and stages. The last two
 * fields are tagged for specific profiles.
 */
package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;

import java.util.Date;
import java.util.List;

/**
 * Service Layer production order model.
 */
public class SlWorDoc implements Model {

    public int AbsoluteEntry;
    public String DocumentNumber;
    public double PlannedQuantity;
    public double CompletedQuantity;
    public Date DueDate;
    public String ProductionOrderType;
    public String CustomerCode;
    public String ItemNo;
    public Date StartDate;
    public String Remarks;
    public String Warehouse;

    public SlWorDocStatus ProductionOrderStatus;
    /**
     * Boxed, so an order without an origin keeps null here rather than zero.
     */
    public Integer ProductionOrderOriginEntry;
    public String ProductionOrderOriginNumber;

    public List<SlWorLine> ProductionOrderLines;
    public List<SlWorStage> ProductionOrdersStages;

    //
    // ─── PROPRIETARY FIELDS ─────────────────────────────────────────────────────────
    //

    @ForProfile("gsvt")
    public String U_CMP_Arbeitsplatz;

    @ForProfile("coating")
    public String U_UNIGRUPPENID;

}
