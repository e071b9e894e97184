package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

/**
 * Object to receive item groups from SAP. See also SlUnitGroup.java and SlItem.java.
 * <p>
 * item group != unit group !!
 */
public class SlItemGroup implements Model
{

    /**
     * Number: Identifier for the item group
     */
    public int Number;
    /**
     * Group Name: name of the item group
     */
    public String GroupName;

}
