/*
 * Pairs a serial number with the document entry that holds it.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlSerial implements Model {
    public int DocEntry;
    public String SerialNumber;
}
