/*
 * Document header holding a code, a name and a quantity. The code and name are used as filter
 * strings, and all three fields are appended to the inherited writable nodes. The object id, table
 * name, service API name and type string are returned as fixed constants.
 */
package de.cyletix.wms.models.itt;

import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Util;

public class IttDoc extends Document {
	public final String code;
	public final String name;
	public final double quantity;

	/**
	 * The no-argument form leaves code and name null and quantity zero, so getFilterStrings then
	 * returns two nulls.
	 */
	@SuppressWarnings("unused")
	protected IttDoc() {
		code = null;
		name = null;
		quantity = 0d;
	}

	public IttDoc(String code, String name, double quantity) {
		this.code = code;
		this.name = name;
		this.quantity = quantity;
	}

	@Override
	public String[] getFilterStrings() {
		return new String[] {code, name};
	}

	@Override
	public Object[][] writableNodes() {
		// The parent's nodes come first, followed by code, name and quantity.
		return Util.arrayConcat(Object[].class, super.writableNodes(), new Object[][] {
				{"code", code},
				{"name", name},
				{"quantity", quantity}
		});
	}

	@Override
	public int sapObjId() {
		return 66;
	}

	@Override
	public String sapTableName() {
		return "OITT";
	}

	@Override
	protected String slApiName() {
		return "ProductTrees";
	}

	@Override
	public String type() {
		return "itt";
	}


}
