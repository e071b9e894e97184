/*
 * Base class for production-order lines, each being an item, resource or text line. The
 * constructors fix the line type together with its text, resource and issue method, and derive the
 * open quantity from the planned quantity minus the issued quantity. The constructor taking only
 * the order builds a line for the order's own finished item, whose open quantity is what remains
 * to be completed. A negative quantity marks a by-product, and these lines never count as release
 * transactions.
 */
package de.cyletix.wms.models.wor;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;

public abstract class AbstractWorLine<D extends WorDoc> extends Line<D> {

	public enum Type {
		Item,
		Resource,
		Text
	}

	public final Type type;
	public final String text;
	public final Resource resource;
	public final IssueMethod issueMethod;

	/**
	 * Leaves the inherited line fields at their defaults, as a manually issued item line.
	 */
	public AbstractWorLine() {
		this.type = Type.Item;
		this.text = null;
		this.resource = null;
		this.issueMethod = IssueMethod.Manual;
	}

	public AbstractWorLine(D doc, int lineNum, Item item, double quantity, Unit unit, Warehouse warehouse, double issuedQty, IssueMethod issueMethod) {
		super(doc, lineNum, item, null, null, null, quantity, unit, null, -1.0, warehouse);
		this.issuedQuantity = issuedQty;
		// Example: quantity 10 with 4 issued leaves 6 open; this is not clamped, so over-issuing
		// gives a negative value.
		this.openQuantity = quantity - issuedQty;
		this.type = Type.Item;
		this.text = null;
		this.resource = null;
		this.issueMethod = issueMethod;
	}

	public AbstractWorLine(D doc, int lineNum, Resource resource, double quantity, Warehouse warehouse, double issuedQty, IssueMethod issueMethod) {
		// Item and unit stay null; the resource is kept in its own field.
		super(doc, lineNum, null, null, null, null, quantity, null, null, 1.0, warehouse);
		this.issuedQuantity = issuedQty;
		this.openQuantity = quantity - issuedQty;
		this.type = Type.Resource;
		this.text = null;
		this.resource = resource;
		this.issueMethod = issueMethod;
	}

	public AbstractWorLine(D doc, int lineNum, String text) {
		super(doc, lineNum, null, null, null, null, 0.0, null, null, 1.0, null);
		this.type = Type.Text;
		this.text = text;
		this.resource = null;
		// Text lines have no issue method, so isManualIssue is false for them.
		this.issueMethod = null;
	}

	public AbstractWorLine(D doc) {
		document = doc;
		item = doc.item;
		itemName = doc.item.name;
		warehouse = doc.warehouse;
		unit = doc.item.unitStock;
		unitName = doc.item.unitNameStock;
		// Clamped at zero: quantity 100 with 30 completed leaves 70, while 120 completed leaves 0.
		openQuantity = Math.max(0.0, doc.quantity - doc.completedQty);

		acreCostCodeDept = doc.acreCostCodeDept;
		acreCostCodeLoc = doc.acreCostCodeLoc;

		this.type = Type.Item;
		this.text = null;
		this.resource = null;
		this.issueMethod = IssueMethod.Manual;
	}

	public boolean isItemLine() {
		return type == Type.Item;
	}

	public boolean isTextLine() {
		return type == Type.Text;
	}

	public boolean isManualIssue() {
		return this.issueMethod == IssueMethod.Manual;
	}

	public boolean isByProduct() {
		// For example, quantity -5 is a by-product.
		return this.quantity < 0;
	}

	@Override
	public boolean isReleaseTransaction() {
		return false;
	}

}
