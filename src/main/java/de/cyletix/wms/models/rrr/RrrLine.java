/*
 * Builds a return request line from the base line values plus its open quantity, and marks it as a
 * sales line that is not a release transaction.
 */
package de.cyletix.wms.models.rrr;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;

/**
 * Sales-side line that is not a release transaction.
 */
public class RrrLine extends Line<RrrDoc> {

   public RrrLine(RrrDoc header, int lineId, Item item, String itemName, String bpCatalogCode, String bpCatalogName,
         double qty, Unit unit, String unitName, double unitRatio, Warehouse whse, double openQty) {
      super(header, lineId, item, itemName, bpCatalogCode, bpCatalogName, qty, unit, unitName, unitRatio, whse);
      // The base constructor takes every other value; openQuantity is set only after it.
      this.openQuantity = openQty;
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
