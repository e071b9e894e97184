/*
 * Document for ppc work that extends WorDoc with a status, the id of its base document, its route
 * stages, component and resource lines, and the related RdrDoc and RdrLine. Status and base id are
 * fixed at construction; the lists, base references and other public fields are set afterwards.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.wor.WorDoc;

import java.util.Date;
import java.util.List;

public class PpcDoc extends WorDoc {
    public enum Status {
        Planned,
        Cancelled,
        Released,
        Closed
    }

    public final int baseDocId;
    public final Status status;
    public List<PpcDocStage> stages;
    public List<PpcLine> lines;
    public List<PpcLine> resourceLines;

    public String customerCode;

    public double producibleQuantity;

    public String baseDocNum;
    public RdrDoc baseDoc;
    public RdrLine baseLine;

    /**
     * Fixed 12-slot arrays for the overview, details and step attributes; slots start as null and
     * the array references are final, but individual slots can be assigned.
     */
    public final AttrValue[] overviewAttributes = new AttrValue[12];
    public final AttrValue[] detailAttributes = new AttrValue[12];
    public final AttrValue[] stepAttributes = new AttrValue[12];

    public PpcDoc(int docId, String docNum, Type docType,
                  Date documentDate, Date dueDateFrom, BusinessPartner businessPartner, String businessPartnerName,
                  Item proposedItem, Warehouse warehouse, double plannedQuantity, double producedQuantity, Status status, int baseDocId) {
        super(docId, docNum, docType, documentDate, dueDateFrom, businessPartner, businessPartnerName, proposedItem, warehouse, plannedQuantity, producedQuantity);
        this.status = status;
        this.baseDocId = baseDocId;
    }
}
