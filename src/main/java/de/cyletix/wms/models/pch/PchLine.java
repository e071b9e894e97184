/*
 * Line model for pch documents that adds nothing to PorLine; its constructor is typed to accept
 * only a PchDoc and forwards every argument unchanged, so open quantity, due date and free text
 * are kept as passed.
 */
package de.cyletix.wms.models.pch;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.por.PorLine;

import java.util.Date;

public class PchLine extends PorLine {
    public PchLine(PchDoc doc, int lineId, Item item, String itemName, String itemCode, String itemDescription, double quantity, double openQuantity, Unit unit, String unitName, double unitRatio, Warehouse warehouse, Date dueDate, String freeText) {
        super(doc, lineId, item, itemName, itemCode, itemDescription, quantity, openQuantity, unit, unitName, unitRatio, warehouse, dueDate, freeText);
    }
}
