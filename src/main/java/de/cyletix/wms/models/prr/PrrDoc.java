/*
 * Document type for goods return requests, with a constructor that fills the header fields
 * directly. It also gives the SAP object id, header table name, API entity name and short type
 * key.
 */
package de.cyletix.wms.models.prr;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class PrrDoc extends Document {

   /**
    * Util.notNull swaps a null docNumber for its fallback, so docNum is set even without a number.
    */
   public PrrDoc(int docId, String docNumber, String foreignDocNum, String reference, Date dueDate, BusinessPartner businessPartner) {
      this.docId = docId;
      this.docNum = Util.notNull(docNumber, "");
      this.foreignDocNum = foreignDocNum;
      this.reference = reference;
      this.dueDate = dueDate;
      this.businessPartner = businessPartner;
   }

   @Override
   public int sapObjId() {
      return 234000032;
   }

   @Override
   public String sapTableName() {
      return "OPRR";
   }

   @Override
   protected String slApiName() {
      return "GoodsReturnRequest";
   }

   @Override
   public String type() {
      return "prr";
   }
}
