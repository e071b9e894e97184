/*
 * Line type of these documents; it adds nothing to the shared input-line base.
 */
package de.cyletix.wms.io.sl.models.prr;

import de.cyletix.wms.io.sl.models.base.SlInputLine;

public class SlPrrLine extends SlInputLine { }
