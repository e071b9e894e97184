/*
 * Line type for sales orders with per-line ship date, address and free text, marked as sales and
 * not a release transaction.
 */
package de.cyletix.wms.models.rdr;

import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;

import java.util.Date;

public class RdrLine extends Line<RdrDoc> {

   public String cheeseAllocBatch;
   public String cheeseAllocEmployee;
   public Date cheeseAllocExpiry;

   public String foodPackageType;

   /** Constructor with required property initializations */
   public RdrLine(RdrDoc order, int lineNum, Item item, String batch, String serial, String expValidity,
         double qty, double openQty, double deliveredQty, double releasedQty,
         Unit unit, String stringAttr, double weight, Warehouse whse, Date shipDate, Address shipAddress, String shipFreeText) {
      super(order, lineNum, item, batch, serial, expValidity, qty, unit, stringAttr, weight, whse);
      this.openQuantity = openQty;
      // Open minus delivered minus released, e.g. 10 - 3 - 2 = 5. The value is not clamped, so it
      // goes negative when more has been delivered and released than is open.
      this.unreleasedQuantity = openQty - deliveredQty - releasedQty;
      // The ship date, address and free text are kept on this line itself, apart from the order
      // header's own due date and address.
      this.dueDate = shipDate;
      this.address = shipAddress;
      this.freeText = shipFreeText;
   }

   @Override
   public boolean isSales() {
      return true;
   }

   @Override
   public boolean isReleaseTransaction() {
      return false;
   }
}
