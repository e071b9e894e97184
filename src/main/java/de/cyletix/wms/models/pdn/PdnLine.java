/*
 * Line of a pdn document, marked as a purchase that is not a release transaction. When the option
 * pdnUseStockUnit is on, both the copy constructor and getDefaultUnit use the item's stock unit.
 */
package de.cyletix.wms.models.pdn;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;

public class PdnLine extends Line<PdnDoc> {
    public PdnLine(Line<?> l) {
        super();
        initWithBaseLine(l);

        // Runs after initWithBaseLine, so the stock unit replaces any unit copied from the base
        // line; item is read directly here, so the base line must provide one when the option is
        // on.
        if (Options.opts.pdnUseStockUnit) {
            setUnit(item.unitStock);
        }
    }

    public PdnLine() {
    }

    public PdnLine(PdnDoc doc, int lineId, Item item, String itemName, String itemCode, String itemDescription, double quantity, Unit unit, String unitName, double unitRatio, Warehouse warehouse) {
        super(doc, lineId, item, itemName, itemCode, itemDescription, quantity, unit, unitName, unitRatio, warehouse);
    }

    @Override
    public Unit getDefaultUnit() {
        // Without an item, or with the option off, the base class's default unit is returned.
        if (item != null && Options.opts.pdnUseStockUnit)
            return item.unitStock;
        else return super.getDefaultUnit();
    }

    @Override
    public boolean isPurchase() {
        return true;
    }

    @Override
    public boolean isReleaseTransaction() {
        return false;
    }
}
