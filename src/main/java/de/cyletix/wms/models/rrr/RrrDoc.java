/*
 * Builds a return request header from its read values and reports its object id, table name,
 * Service Layer name and type key through the overrides.
 */
package de.cyletix.wms.models.rrr;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Util;

import java.util.Date;

/**
 * Document type "rrr" (return request of a customer), object 234000031, stored in table ORRR and
 * addressed as ReturnRequest.
 */
public class RrrDoc extends Document {

   public RrrDoc(int docId, String docNumber, String foreignDocNum, String reference, Date dueDate, BusinessPartner businessPartner) {
      this.docId = docId;
      // A null document number is stored as an empty string; the other values are kept as given,
      // null included.
      this.docNum = Util.notNull(docNumber, "");
      this.foreignDocNum = foreignDocNum;
      this.reference = reference;
      this.dueDate = dueDate;
      this.businessPartner = businessPartner;
   }

   @Override
   public int sapObjId() {
      return 234000031;
   }

   @Override
   public String sapTableName() {
      return "ORRR";
   }

   @Override
   protected String slApiName() {
      return "ReturnRequest";
   }

   @Override
   public String type() {
      return "rrr";
   }
}
