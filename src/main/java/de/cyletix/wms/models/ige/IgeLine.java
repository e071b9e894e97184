/*
 * A line of an "ige" document that is created from a base line, which must be an AbstractWorLine.
 * It keeps that base line both as the generic baseLine and as the typed worLine, so work-order
 * details such as the line type stay reachable. It always reports a release transaction and no SBO
 * unit support.
 */
package de.cyletix.wms.models.ige;

import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.ppc.TimeType;
import de.cyletix.wms.models.wor.AbstractWorLine;

public class IgeLine extends Line<IgeDoc> {
    public AbstractWorLine<?> worLine;
    public TimeType timeType;

    public IgeLine() {
    }

    /**
     * Copying is delegated to initWithBaseLine, and then both references are set; the cast fails
     * with ClassCastException for any other line type.
     */
    public IgeLine(Line<?> baseLine, PklLine pklLine) {
        initWithBaseLine(baseLine, pklLine);
        worLine = (AbstractWorLine<?>) baseLine;
        this.baseLine = baseLine;
    }

    public IgeLine(Line<?> baseLine) {
        // Copies line id, item, unit data and warehouse from the base line, with no document, null
        // text fields and zero quantity; open quantity and both cost codes are copied afterwards.
        super(null, baseLine.lineId, baseLine.item, baseLine.itemName, null, null, 0, baseLine.unit,
                baseLine.unitName, baseLine.unitRatio, baseLine.warehouse);
        worLine = (AbstractWorLine<?>) baseLine;

        this.baseLine = baseLine;
        openQuantity = baseLine.openQuantity;
        acreCostCodeDept = baseLine.acreCostCodeDept;
        acreCostCodeLoc = baseLine.acreCostCodeLoc;
    }

    /**
     * True when no work-order line is attached, for example when the no-arg constructor was used,
     * or when the attached line has type Item.
     */
    public boolean isItemLine() {
        return this.worLine == null || this.worLine.type == AbstractWorLine.Type.Item;
    }

    @Override
    public boolean isReleaseTransaction() {
        return true;
    }

    @Override
    public boolean supportsUnitsInSbo() {
        return false;
    }
}
