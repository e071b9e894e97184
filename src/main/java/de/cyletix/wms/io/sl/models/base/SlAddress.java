/*
 * Address record with name, street, city, zip code, country and a ship-to or bill-to type.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlAddress implements Model
{
    public enum Type
    {
        bo_ShipTo,
        bo_BillTo
    }

    public String AddressName;
    public Type AddressType;
    public String City;
    public String Country;
    public String Street;
    public String ZipCode;
}
