/*
 * Production order header holding the finished item, its planned and completed quantities and
 * fields used by specific company profiles. The open quantity is fixed at construction, and
 * filtering matches on the document fields or the item. The overrides identify the order type as
 * SAP object 202, table OWOR and API entity ProductionOrders, and give it the type key "wor".
 */
package de.cyletix.wms.models.wor;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Warehouse;

import java.util.Date;

public class WorDoc extends Document {

	public enum Type {
		Standard,
		Disassembly
	}

	public final Type type;
	public final Date startDate;
	public final Item item;
	public final double quantity;
	public final double completedQty;
	public final double openQuantity;
	public String gsvtDepartment;
	public String coatingGroupCode;
	public boolean hasManualIssueLine;
	public String acreCostCodeDept;
	public String acreCostCodeLoc;

	public WorDoc(
		int docId,
		String docNum,
		WorDoc.Type type,
		Date startDate,
		Date dueDate,
		BusinessPartner businessPartner,
		String comments,
		Item item,
		Warehouse warehouse,
		double quantity,
		double completedQty
	) {
		this.docId = docId;
		this.docNum = docNum;
		this.type = type;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.businessPartner = businessPartner;
		this.comments = comments;
		this.item = item;
		this.warehouse = warehouse;
		this.quantity = quantity;
		this.completedQty = completedQty;
		// Not clamped: 100 planned with 30 completed gives 70, and 120 completed gives -20.
		this.openQuantity = quantity - completedQty;
	}

	@Override
	public boolean matchesFilter(String valueLowercase) {
		// Orders without an item never match a filter, whatever the document fields contain.
		if (item == null)
			return false;

		return super.matchesFilter(valueLowercase)
			|| item.matchesFilter(valueLowercase);
	}

	@Override
	public int sapObjId() {
		return 202;
	}

	@Override
	public String sapTableName() {
		return "OWOR";
	}

	@Override
	protected String slApiName() {
		return "ProductionOrders";
	}

	@Override
	public String type() {
		return "wor";
	}

}
