/*
 * Fills the overview, detail and step attribute slots of a production order (PpcDoc) from
 * configured AttrConfig entries. setPpcDocAttrs filters the configs by route stage. It resolves
 * each config's value through the origin dispatcher and writes it at each position it names. The
 * origin picks the source: the order itself, its item, its sales-order base line or document, or a
 * special field; each source has its own field-name lookup that returns null for names it does not
 * know.
 */
package de.cyletix.wms.io.sql;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;

import java.util.List;

public class PpcUtil {

    /**
     * Positions are 1-based and 0 means "not shown": positionInOverview 3 writes index 2, and 0
     * gives -1 and is skipped, as are positions past the array end. The same value object can go
     * into all three arrays. A null value still clears its slot, and when two configs share a
     * position the later one wins.
     */
    static void setPpcDocAttrs(PpcDoc doc, List<AttrConfig> attrs, RouteStage routeStage) {
        for (AttrConfig attr : filterAttrs(attrs, routeStage)) {
            AttrValue value = getPpcAttrValue(doc, attr);
            int pos1 = attr.positionInOverview - 1,
                pos2 = attr.positionInDetails - 1,
                pos3 = attr.positionInSteps - 1;

            if (pos1 >= 0 && pos1 < doc.overviewAttributes.length) doc.overviewAttributes[pos1] = value;
            if (pos2 >= 0 && pos2 < doc.detailAttributes.length)   doc.detailAttributes[pos2] = value;
            if (pos3 >= 0 && pos3 < doc.stepAttributes.length)     doc.stepAttributes[pos3] = value;
        }
    }

    private static List<AttrConfig> filterAttrs(List<AttrConfig> attrs, RouteStage routeStage) {
        // Without a route stage every config is used.
        if (routeStage == null) return attrs;
        return Fn.filter(attrs, attr -> {
            String stageCode = attr.routeStage;
            return Str.empty(stageCode) || stageCode.equals(routeStage.code); // if no station ID is set, we assume the attr applies to all stations
        });
    }

    /**
     * Null origin or field is a configuration error and stops the whole fill with
     * IllegalArgumentException; an unknown origin yields null.
     */
    private static AttrValue getPpcAttrValue(PpcDoc doc, AttrConfig attr) {
        if (attr.origin == null || attr.field == null) throw new IllegalArgumentException("Error in PPC attribute: " + attr.title);
        switch (attr.origin) {
            case "WOR":
                return getPpcAttrValue(doc, attr.field);
            case "ITM":
                return getPpcAttrValue(doc.item, attr.field);
            case "RDR":
                // Sales-order origins resolve to null when the order has no base line.
                return doc.baseLine != null ? getPpcAttrValue(doc.baseLine.document, attr.field) : null;
            case "RDR_LINE":
                return doc.baseLine != null ? getPpcAttrValue(doc.baseLine, attr.field) : null;
            case "ITM_TREE_RDR":
                // This origin is rejected outright, so a config using it aborts setPpcDocAttrs.
                throw new UnsupportedOperationException();
            case "CUSTOM":
                return handleSpecialFields(doc, attr.field); // e.g. __QUANTITY
        }
        return null;
    }

    /**
     * Maps order field names to their values; dates are formatted with DF, and "ItemNo" reads the
     * code of the order's item.
     */
    private static AttrValue getPpcAttrValue(PpcDoc doc, String field) {
        switch (field) {
            case "DocumentNumber":              return new AttrValue(doc.docNum);
            case "StartDate":                   return new AttrValue(DF.format(doc.startDate));
            case "DueDate":                     return new AttrValue(DF.format(doc.dueDate));
            case "ItemNo":                      return new AttrValue(doc.item.code);
            case "Remarks":                     return new AttrValue(doc.comments);
            case "CustomerCode":                return new AttrValue(doc.customerCode);
            case "ProductionOrderOriginNumber": return new AttrValue(doc.baseDocNum);
            default:                            return null;
        }
    }

    /**
     * Maps item field names; U_PPC_productionText comes from the item's hsbPpcProductionText.
     */
    private static AttrValue getPpcAttrValue(Item item, String field) {
        switch (field) {
            case "ItemCode":                return new AttrValue(item.code);
            case "ItemName":                return new AttrValue(item.name);
            case "ForeignName":             return new AttrValue(item.foreignName);
            case "U_PPC_productionText":    return new AttrValue(item.hsbPpcProductionText);
            default:                        return null;
        }
    }

    // no sales order fields are supported yet
    private static AttrValue getPpcAttrValue(RdrDoc rdr, String field) {
        switch (field) {
            default:            return null;
        }
    }

    // no sales order line fields are supported yet
    private static AttrValue getPpcAttrValue(RdrLine rdrLine, String field) {
        switch (field) {
            default:            return null;
        }
    }

    /**
     * "__QUANTITY" yields a value built from the Quantity getter rather than a fixed string; other
     * names give null.
     */
    private static AttrValue handleSpecialFields(PpcDoc doc, String field) {
        switch (field) {
            case "__QUANTITY":  return new AttrValue(AttrValue.Getter.Quantity);
            default:            return null;
        }
    }

}
