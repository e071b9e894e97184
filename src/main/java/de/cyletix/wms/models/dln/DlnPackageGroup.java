/*
 * Plain data for a group of packages: number, type, sscc and the three dimensions length, width
 * and height.
 */
package de.cyletix.wms.models.dln;

import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.util.Model;

public class DlnPackageGroup implements Model {
    public int number;
    public PackageType type;
    public String sscc;
    public int length;
    public int width;
    public int height;
}
