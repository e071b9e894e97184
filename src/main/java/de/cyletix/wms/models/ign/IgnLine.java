/*
 * A line of an "ign" document built from a WorLine base line. It copies item, unit, warehouse,
 * open quantity and cost codes, and then extends the written node set with a return flag, the
 * ingredient batches and a close-base-document flag.
 */
package de.cyletix.wms.models.ign;

import de.cyletix.wms.io.util.B1WritableList;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.util.Util;

import java.util.ArrayList;
import java.util.List;

public class IgnLine extends Line<IgnDoc> {
    public boolean closeBaseDoc;
    public WorLine worLine;

    /**
     * Final, so the same list instance is kept and filled in place; it is written as a list of
     * "line" nodes.
     */
    public final List<Batch> ingredientBatches = new ArrayList<>();

    public IgnLine() {
    }

    public IgnLine(Line<?> baseLine) {
        // Passes lineId -1 instead of the base line's id, and leaves the document null and the
        // quantity 0.
        super(null, -1, baseLine.item, baseLine.itemName, null, null, 0, baseLine.unit,
              baseLine.unitName, baseLine.unitRatio, baseLine.warehouse);
        // Throws ClassCastException unless the base line is a WorLine.
        worLine = (WorLine) baseLine;
        this.baseLine = baseLine;
        openQuantity = baseLine.openQuantity;
        acreCostCodeDept = baseLine.acreCostCodeDept;
        acreCostCodeLoc = baseLine.acreCostCodeLoc;
    }

    @Override
    public Object[][] writableNodes() {
        // Appends three entries after the base class nodes, so the inherited node order comes
        // first.
        return Util.arrayConcat(Object[].class, super.writableNodes(),
                                new Object[][]{
                                        {"isReturnItem", isReturnItem},
                                        {"ingredientBatches", new B1WritableList("line", ingredientBatches)},
                                        {"closeBaseDoc", closeBaseDoc}
                                });
    }

    @Override
    public boolean isReleaseTransaction() {
        return false;
    }

    @Override
    public boolean supportsUnitsInSbo() {
        return false;
    }
}
