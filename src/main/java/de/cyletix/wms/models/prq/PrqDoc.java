/*
 * Document type for purchase requests, giving the SAP object id, header table name, API entity
 * name and short type key that callers use.
 */
package de.cyletix.wms.models.prq;

import de.cyletix.wms.models.base.Document;

public class PrqDoc extends Document {
   @Override
   public int sapObjId() {
      return 1470000113;
   }

   @Override
   public String sapTableName() {
      return "OPRQ";
   }

   @Override
   protected String slApiName() {
      return "PurchaseRequests";
   }


   @Override
   public String type() {
      return "prq";
   }
}
