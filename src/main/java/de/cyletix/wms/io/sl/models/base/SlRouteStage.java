/*
 * Pairs a route stage's internal number with its code.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlRouteStage implements Model {
    public Integer InternalNumber;
    public String Code;
}
