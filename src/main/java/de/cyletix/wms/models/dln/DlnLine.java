package de.cyletix.wms.models.dln;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.pkl.PklLine;

/**
 * Line of a delivery note. It is always a sales line that releases stock and picks by serial.
 */
public class DlnLine extends Line<DlnDoc> {
    /**
     * Let WMS generate the base line of a DLN document based on information from a PKL document.
     */
    public DlnLine(Line<?> baseLine, PklLine pklLine) {
        // Filling from the base line is left to initWithBaseLine, using data from the PKL line.
        initWithBaseLine(baseLine, pklLine);
    }


    /**
     * Empty constructor; all fields are set later by the caller.
     */
    public DlnLine() {
    }

    /**
     * Let WMS generate the base line of a DLN document based on distinct information from a known item.
     */
    public DlnLine(DlnDoc doc, int number, Item item, String baseDocType, String baseDocNumber, String baseDocLine, double quantity, Unit unit, String lastUsedLoadingUnit, double unitQty, Warehouse warehouse) {
        super(doc, number, item, baseDocType, baseDocNumber, baseDocLine, quantity, unit, lastUsedLoadingUnit, unitQty, warehouse);
    }

    @Override
    public boolean isSales() {
        return true;
    }

    @Override
    public boolean isReleaseTransaction() {
        return true;
    }

    @Override
    public boolean useSerialPicking() {
        return true;
    }
}
