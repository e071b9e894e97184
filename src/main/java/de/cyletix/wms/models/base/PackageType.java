package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

/**
 * Delivery package type; needsSscc tells whether a package of this type gets an SSCC.
 */
public class PackageType implements Model {
    public String name;
    public boolean needsSscc;
}
