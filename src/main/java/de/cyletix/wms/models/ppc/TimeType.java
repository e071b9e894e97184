package de.cyletix.wms.models.ppc;

/**
 * Determines kind of time measured
 */
public enum TimeType {
   /** Time for hands-on regular work */
   Normal,
   /** Time to produce required preparations (heat up, wash, cool down) */
   Preparation,
   /** Time to repair */
   Fault;
}
