/*
 * Line type for goods return requests, marked as a purchase and not a release transaction.
 */
package de.cyletix.wms.models.prr;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;

public class PrrLine extends Line<PrrDoc> {


   /**
    * Passes the item, batch, serial, quantity, unit, weight and warehouse to the base line; the
    * open quantity is given separately from qty and set only here.
    */
   public PrrLine(PrrDoc header, int lineNumSql, Item item, String batch, String serial, String expVality,
         double qty, Unit unit, String stringAttr, double weight, Warehouse whse, double openQty) {
      super(header, lineNumSql, item, batch, serial, expVality, qty, unit, stringAttr, weight, whse);
      this.openQuantity = openQty;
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
