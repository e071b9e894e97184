/*
 * Line type of these documents; it adds nothing to the shared input-line base.
 */
package de.cyletix.wms.io.sl.models.rrr;

import de.cyletix.wms.io.sl.models.base.SlInputLine;

public class SlRrrLine extends SlInputLine { }
