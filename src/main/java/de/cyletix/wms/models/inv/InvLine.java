/*
 * Gives invoice lines their own type on top of RdrLine, without adding any fields or behaviour.
 */
package de.cyletix.wms.models.inv;

import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.rdr.RdrLine;

import java.util.Date;

public class InvLine extends RdrLine {
    /**
     * Passes every argument unchanged and in order to the RdrLine constructor, with the invoice as
     * the owning document.
     */
    public InvLine(InvDoc inv, int i, Item item, String processType, String itemUnitCode, String itemUnitGroupName, double itemUnitRatio, double itemPackagingQuantity, double remainingQuantityTimesItemUnitRatio, double itemPurchasePackagingQuantity, Unit purchaseUnit, String itemPurchaseUnitTypeDescription, double itemPurchasePackagingRatio, Warehouse w, Date date, Address address, String comments) {
        super(inv,i, item, processType, itemUnitCode, itemUnitGroupName, itemUnitRatio, itemPackagingQuantity, remainingQuantityTimesItemUnitRatio, itemPurchasePackagingQuantity, purchaseUnit, itemPurchaseUnitTypeDescription, itemPurchasePackagingRatio, w, date, address, comments);
    }
}
