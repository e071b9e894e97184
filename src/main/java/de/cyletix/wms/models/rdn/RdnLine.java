/*
 * Line type for returns: a sales line, not a release transaction, that uses serial picking.
 */
package de.cyletix.wms.models.rdn;

import de.cyletix.wms.models.base.Line;

public class RdnLine extends Line<RdnDoc> {

   /** Constructor using base line */
   public RdnLine(Line<?> b) {
      // initWithBaseLine fills this line from the given line of any document type.
      initWithBaseLine(b);
   }

   public RdnLine() {
   }

   @Override
   public boolean useSerialPicking() {
      return true;
   }

   @Override
   public boolean isReleaseTransaction() {
      return false;
   }

   @Override
   public boolean isSales() {
      return true;
   }
}
