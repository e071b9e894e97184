/*
 * Business partner with code, name, type string and its list of addresses.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.List;

public class SlBusinessPartner implements Model
{
    public String CardCode;
    public String CardName;
    public String CardType;

    public List<SlAddress> BPAddresses;
}
