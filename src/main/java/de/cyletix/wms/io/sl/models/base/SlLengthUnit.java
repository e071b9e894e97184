/*
 * Length unit with a numeric code and a display string.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlLengthUnit implements Model
{
    public int UnitCode;
    public String UnitDisplay;

}
