/*
 * Holds one item line of a package, with the package number, item code, unit entry and quantity
 * set by its constructor.
 */
package de.cyletix.wms.io.sl.models.dln;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.util.Model;

public class SlDlnPackageLine implements Model {

	public Integer PackageNumber;
	public String ItemCode;
	public Integer UoMEntry;
	public Double Quantity;

	public SlDlnPackageLine(final int packageNumber, final Item item, final Unit unit, final double quantity) {
		this.PackageNumber = packageNumber;
		// item must not be null, since its code is read directly.
		this.ItemCode = item.code;
		// A null unit is sent as UoMEntry -1 rather than left null.
		this.UoMEntry = unit == null ? -1 : unit.id;
		this.Quantity = quantity;
	}

}
