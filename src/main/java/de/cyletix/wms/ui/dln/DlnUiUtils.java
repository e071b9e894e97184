/*
 * Compares what the delivery lines require with what the packages hold. Both sides are built as
 * DlnContents keyed by DlnPackUnit, which combines item, unit, batch and serial, and the package
 * side is subtracted unit by unit.
 */
package de.cyletix.wms.ui.dln;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.dln.DlnContents;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.dln.DlnPackUnit;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.dln.DlnPackageLine;
import de.cyletix.wms.models.settings.Options;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DlnUiUtils
{

	/**
	 * If a line needs 10 of a unit and the packages hold 4, the entry becomes 6; if they hold 10,
	 * it is removed. Units found only in packages are not added, and the zero check uses exact
	 * double equality.
	 */
	static DlnContents getRemainingContents(List<DlnLine> lines, List<DlnPackage> packages)
	{
		DlnContents lineContents = getLineContents(lines);
		DlnContents packageContents = getPackageContents(packages);

		Iterator<Map.Entry<DlnPackUnit, Double>> it = lineContents.iterator();
		while (it.hasNext())
		{
			Map.Entry<DlnPackUnit, Double> lineContentEntry = it.next();
			Double packageQuantity = packageContents.get(lineContentEntry.getKey());

			if (packageQuantity != null)
			{
				double d = lineContentEntry.getValue() - packageQuantity;
				if (d == 0) it.remove();
				else lineContentEntry.setValue(d);
			}
		}

		return lineContents;
	}

	static DlnContents getLineContents(List<DlnLine> lines)
	{
		DlnContents lineContents = new DlnContents();

		for (DlnLine line : lines)
		{
			// Lines are split per batch or serial only when dlnPackagingBatches is on. Each serial
			// counts as 1 in the item's stock unit, and batches or lines with no positive quantity
			// are skipped.
			if (Options.opts.dlnPackagingBatches && line.useBatches())
			{
				for (Batch batch : line.batches)
				{
					double quantity = batch.getAssignedQuantity();
					if (quantity > 0)
					{
						lineContents.addQuantity(new DlnPackUnit(line.item, batch.unit, batch.batchNumber, null), quantity);
					}
				}
			}
			else if (Options.opts.dlnPackagingBatches && line.useSerials())
			{
				for (Serial serial : line.serials)
				{
					lineContents.addQuantity(new DlnPackUnit(line.item, line.item.unitStock, null, serial.serialNumber), 1);
				}
			}
			else
			{
				double quantity = line.getQuantity();
				if (quantity > 0)
				{
					lineContents.addQuantity(new DlnPackUnit(line.item, line.unit, null, null), quantity);
				}
			}
		}

		return lineContents;
	}

	static DlnContents getPackageContents(List<DlnPackage> dlnPackages)
	{
		DlnContents result = new DlnContents();

		for (DlnPackage dlnPackage : dlnPackages)
		{
			// Each package line keeps its batch and serial in the key, so it matches a line entry
			// only when both sides were split the same way.
			for (DlnPackageLine dlnPackageLine : dlnPackage.lines)
			{
				result.addQuantity(
					new DlnPackUnit(dlnPackageLine.item, dlnPackageLine.unit, dlnPackageLine.batchNumber, dlnPackageLine.serialNumber),
					dlnPackageLine.quantity);
			}
		}

		return result;
	}
}
