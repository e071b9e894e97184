/*
 * Line type for purchase requests: a purchase, not a release transaction, with location, batch and
 * serial handling all turned off.
 */
package de.cyletix.wms.models.prq;

import de.cyletix.wms.models.base.Line;

public class PrqLine extends Line<PrqDoc> {

   @Override
   public boolean isPurchase() {
      return true;
   }

   @Override
   public boolean isReleaseTransaction() {
      return false;
   }

   @Override
   public boolean useLocations() {
      return false;
   }

   @Override
   public boolean useBatches() {
      return false;
   }

   @Override
   public boolean useSerials() {
      return false;
   }

}
