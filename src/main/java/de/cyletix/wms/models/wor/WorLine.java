/*
 * Concrete production-order line bound to WorDoc; every constructor forwards its arguments
 * unchanged to AbstractWorLine, which sets the line type, issue method and open quantity.
 */
package de.cyletix.wms.models.wor;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;

public class WorLine extends AbstractWorLine<WorDoc> {

	/**
	 * Leaves the base defaults in place, as a manually issued item line.
	 */
	public WorLine() {
	}

	public WorLine(WorDoc doc, int lineNum, Item item, double quantity, Unit unit, Warehouse warehouse, double issuedQty, IssueMethod issueMethod) {
		super(doc, lineNum, item, quantity, unit, warehouse, issuedQty, issueMethod);
	}

	public WorLine(WorDoc doc, int lineNum, Resource resource, double quantity, Warehouse warehouse, double issuedQty, IssueMethod issueMethod) {
		super(doc, lineNum, resource, quantity, warehouse, issuedQty, issueMethod);
	}

	public WorLine(WorDoc doc, int lineNum, String text) {
		super(doc, lineNum, text);
	}

	/**
	 * Builds a line for the order's finished item, copying its warehouse, stock unit and cost
	 * codes.
	 */
	public WorLine(WorDoc doc) {
		super(doc);
	}

}
