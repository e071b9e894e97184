/*
 * Line of a por document, treated as a purchase that is not a release transaction and never using
 * batches, locations or serials. The full constructor takes open quantity, due date and free text
 * straight from its arguments; itemCommittedQty and itemIsNew are public fields left for callers
 * to fill.
 */
package de.cyletix.wms.models.por;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;

import java.util.Date;

public class PorLine extends Line<PorDoc> {
    public double itemCommittedQty;
    public boolean itemIsNew;

    public PorLine(PorDoc doc, int lineId, Item item, String itemName, String itemCode, String itemDescription, double quantity, double openQuantity, Unit unit, String unitName, double unitRatio, Warehouse warehouse, Date dueDate, String freeText) {
        super(doc, lineId, item, itemName, itemCode, itemDescription, quantity, unit, unitName, unitRatio, warehouse);
        // Assigned after super, so the caller's value replaces anything the base constructor set,
        // e.g. quantity 10 with openQuantity 6 keeps 6.
        this.openQuantity = openQuantity;
        this.dueDate = dueDate;
        this.freeText = freeText;
    }

    public PorLine() {
    }

    @Override
    public boolean isReleaseTransaction() {
        return false;
    }

    @Override
    public boolean isPurchase() {
        return true;
    }

    @Override
    public boolean useBatches() {
        return false;
    }

    @Override
    public boolean useLocations() {
        return false;
    }

    @Override
    public boolean useSerials() {
        return false;
    }
}
