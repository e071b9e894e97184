/*
 * Document type for sales orders, with a constructor that sets the header, delivery address and
 * transport type. Name filtering also matches on the transport type. The class also gives the SAP
 * object id, header table name, API entity name and short type key.
 */
package de.cyletix.wms.models.rdr;

import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class RdrDoc extends Document {
   public Date cheeseDeliveryDate;
   public String woolWab;

   public boolean isPrimeOrder;

   /** Constructor */
   public RdrDoc(int docId, String docNumber, String foreignDocNum, Date docTime, Date dueDate, String comments, String reference, BusinessPartner businessPartner, Address deliveryAddress, String transportType) {
      this.docId = docId;
      this.docNum = Util.notNull(docNumber, "");
      this.foreignDocNum = foreignDocNum;
      this.date = docTime;
      this.dueDate = dueDate;
      this.comments = comments;
      this.reference = reference;
      this.businessPartner = businessPartner;
      this.address = deliveryAddress;
      this.transportType = transportType;
   }

   @Override
   public boolean matchesFilter(String nameFilter) {
      // && binds first, so a non-empty transportType containing the filter, as a case-sensitive
      // substring, also counts as a match.
      return super.matchesFilter(nameFilter) || Str.nonempty(transportType) && transportType.contains(nameFilter);
   }

   @Override
   public int sapObjId() {
      return 17;
   }

   @Override
   public String sapTableName() {
      return "ORDR";
   }

   @Override
   protected String slApiName() {
      return "Orders";
   }


   @Override
   public String type() {
      return "rdr";
   }
}
