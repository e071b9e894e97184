/*
 * Turns a DlnPackage into a package body. Its lines are gathered into a DlnContents, keyed by a
 * DlnPackUnit built from item and unit. Each pack unit it holds becomes one SlDlnPackageLine with
 * the quantity it reports. Weight, stack and SSCC fields are then filled according to the active
 * Profile.
 */
package de.cyletix.wms.io.sl.models.dln;

import de.cyletix.wms.models.dln.DlnContents;
import de.cyletix.wms.models.dln.DlnPackUnit;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;

import java.util.List;

public class SlDlnPackage implements Model {

	public double TotalWeight;
	public int Number;
	public String Type;
	public List<SlDlnPackageLine> DocumentPackageItems;

	public Integer U_Weight;
	public Integer U_CWMS_Stack;
	public String U_CWMS_SSCC;
	public Integer U_CWMS_Weight;

	public SlDlnPackage(final DlnPackage dp) {
		this.Number = dp.number;
		this.Type = dp.type == null ? null : dp.type.name;

		final var contents = new DlnContents();
		for (final var line : dp.lines) {
			// Only item and unit go into the pack unit key; its other two parts are passed as
			// null.
			contents.addQuantity(new DlnPackUnit(line.item, line.unit, null, null), line.quantity);
		}

		this.DocumentPackageItems = Fn.map(
			contents.getPackUnits(),
			unit -> new SlDlnPackageLine(dp.number, unit.item, unit.unit, contents.get(unit))
		);

		if (Profile.prof == Profile.WOOD) {
			// A weight of -1 leaves U_Weight null, so no weight is set.
			if (dp.weight != -1) {
				this.U_Weight = dp.weight;
			}
		} else {
			// A group of zero or less leaves the stack null, and the SSCC is copied as is.
			this.U_CWMS_Stack = dp.group > 0 ? dp.group : null;
			this.U_CWMS_SSCC = dp.sscc;
			if (dp.weight != -1) {
				this.U_CWMS_Weight = dp.weight;
			}
		}
	}

}
