/*
 * Pairs a weight unit's code with its display text.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlWeightUnit implements Model {
    public int UnitCode;
    public String UnitDisplay;
}
