/*
 * Result screen shown after a receipt against a production order is booked. It changes how the
 * open quantity of the order's lines is derived and prints only the booked document through
 * DocPrinter.printIpnDoc.
 */
package de.cyletix.wms.ui.ipn;

import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.ign.IgnBookedDocActivity;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class IpnBookedDocActivity extends IgnBookedDocActivity {

	@Override
	protected double getBaseLineOpenQuantity(Line<?> line) {
		// baseDoc must be a WorDoc. For a Standard order producing item P, the P line returns
		// openQuantity (10 stays 10). A line with quantity -3 and openQuantity 3 returns -3. Any
		// other line returns issuedQuantity. Disassembly lines return openQuantity, and any other
		// type throws.
		WorDoc wor = (WorDoc) baseDoc;
		if (wor.type == WorDoc.Type.Standard) {
			if (line.item.equals(wor.item))
				return line.openQuantity;
			else if (line.quantity < 0)
				return -line.openQuantity;
			else
				return line.issuedQuantity;
		} else if (wor.type == WorDoc.Type.Disassembly)
			return line.openQuantity;
		else
			throw new IllegalArgumentException("Unknown production order type: " + wor.type);

	}

	@Override
	protected boolean shouldPrintDoc() {
		// HEC always prints. Other profiles print only when an ipn layout id is set in
		// PrintSettings.
		if (Profile.prof == Profile.HEC)
			return true;
		return Str.nonempty(PrintSettings.get().ipnLayoutId);
	}

	@Override
	protected void printDoc(IgnDoc doc, Document base, List<IgnLine> lines) throws IOException {
		// base and lines are ignored; only the booked IgnDoc is passed to the printer.
		DocPrinter.printIpnDoc(doc);
	}
}
