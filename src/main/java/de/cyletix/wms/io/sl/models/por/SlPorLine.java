/*
 * A line model that adds no fields to the shared input line.
 */
package de.cyletix.wms.io.sl.models.por;

import de.cyletix.wms.io.sl.models.base.SlInputLine;

public class SlPorLine extends SlInputLine {}
