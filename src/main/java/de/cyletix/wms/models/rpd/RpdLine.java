package de.cyletix.wms.models.rpd;

import de.cyletix.wms.models.base.Line;

/**
 * Purchase-side line that takes goods out of stock and uses serial picking.
 */
public class RpdLine extends Line<RpdDoc> {

   /** Constructor using base line */
   public RpdLine(Line<?> b) {
      initWithBaseLine(b);
   }

   public RpdLine() {
   }

   @Override
   public boolean useSerialPicking() {
      return true;
   }

   @Override
   public boolean isReleaseTransaction() {
      return true;
   }

   @Override
   public boolean isPurchase() {
      return true;
   }
}
