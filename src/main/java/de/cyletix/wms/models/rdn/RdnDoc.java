/*
 * Document type for returns, giving the SAP object id, header table name, API entity name and
 * short type key.
 */
package de.cyletix.wms.models.rdn;

import de.cyletix.wms.models.base.Document;

public class RdnDoc extends Document {

   @Override
   public int sapObjId() {
      return 16;
   }

   @Override
   public String sapTableName() {
      return "ORDN";
   }

   @Override
   protected String slApiName() {
      return "Returns";
   }


   @Override
   public String type() {
      return "rdn";
   }
}
