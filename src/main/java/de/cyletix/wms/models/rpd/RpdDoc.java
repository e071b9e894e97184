package de.cyletix.wms.models.rpd;

import de.cyletix.wms.models.base.Document;

/**
 * Document type "rpd" (goods return to a supplier), object 21, stored in table ORPD and addressed
 * as PurchaseReturns.
 */
public class RpdDoc extends Document {

   @Override
   public int sapObjId() {
      return 21;
   }

   @Override
   public String sapTableName() {
      return "ORPD";
   }

   @Override
   protected String slApiName() {
      return "PurchaseReturns";
   }


   @Override
   public String type() {
      return "rpd";
   }
}
