/*
 * Holds a unit of measure's entry, code and name.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlUnit implements Model {
    public int AbsEntry;
    public String Code;
    public String Name;
}
