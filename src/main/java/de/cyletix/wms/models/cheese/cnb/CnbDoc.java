/*
 * Holds one cnb record as a Document with an item code, quantity, machine number, order number,
 * batch number and employee, all fixed at construction. Its values reach output through
 * writableNodes, after the base document's nodes. The table name and API name route it, and
 * sapObjId is not supported.
 */
package de.cyletix.wms.models.cheese.cnb;

import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class CnbDoc extends Document {
    private final String itemCode;
    private final Double quantity;
    private final String machineNumber;
    private final String orderNumber;
    private final String batchNumber;
    private final String employee;

    @Override
    public int sapObjId() {
        // Any caller asking for an object id gets an UnsupportedOperationException, so code paths
        // that need one must not receive this type.
        throw new UnsupportedOperationException();
    }

    public CnbDoc(Date date, String itemCode, Double quantity, String machineNumber, String orderNumber, String batchNumber, String employee) {
        // date is an inherited field and is set here directly, not through a super constructor.
        this.date = date;
        this.itemCode = itemCode;
        this.quantity = quantity;
        this.machineNumber = machineNumber;
        this.orderNumber = orderNumber;
        this.batchNumber = batchNumber;
        this.employee = employee;
    }

    @Override
    public Object[][] writableNodes() {
        // Output order is fixed: the base nodes come first, then the six own fields in this order.
        return Util.arrayConcat(Object[].class, super.writableNodes(), new Object[][]{
                {"itemCode", itemCode},
                {"quantity", quantity},
                {"machineNumber", machineNumber},
                {"orderNumber", orderNumber},
                {"batchNumber", batchNumber},
                {"employee", employee}
        });
    }

    @Override
    public String sapTableName() {
        return "@CMP_OCNB";
    }

    @Override
    protected String slApiName() {
        return "CMP_OCNB";
    }

    @Override
    public String type() {
        return "cnb";
    }
}
