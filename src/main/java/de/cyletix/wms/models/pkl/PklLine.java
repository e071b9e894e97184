/*
 * Pick list line built on another document's line, copying its item, name, unit, warehouse, due
 * date and address and keeping it as baseLine. Its quantity is the system-picked amount, while
 * openQuantity is derived from released and picked amounts depending on the active profile. Batch
 * and location quantities are read and written as picked quantities, with the assigned batch
 * quantity as the expected one. writableNodes adds the base document's id and number and the base
 * line id.
 */
package de.cyletix.wms.models.pkl;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.PickIssueMethod;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Util;

public class PklLine extends Line<PklDoc> {
    public String itemFirstLocationCode;
    public String itemFirstLocationSortCode;

    @Deprecated
    private RdrLine rdrLine;

    public final double releasedQuantity;
    public final double systemPickedQuantity;

    public PklLine(PklDoc doc, int lineId, Line<?> baseLine, double releasedQuantity, double systemPickedQuantity) {
        // Item code and description are passed as null; the quantity given to the base class is
        // the system-picked amount.
        super(doc, lineId, baseLine.item, baseLine.itemName, null, null,
                                 systemPickedQuantity,
                                 baseLine.unit, baseLine.unitName, baseLine.unitRatio, baseLine.warehouse);
        this.baseLine = baseLine;
        this.dueDate = baseLine.dueDate;
        this.address = baseLine.address;

        this.releasedQuantity = releasedQuantity;
        this.systemPickedQuantity = systemPickedQuantity;
        // Under the CHEESE profile the open quantity is only the released amount, e.g. released 5
        // and picked 3 give 5; any other profile adds both, giving 8.
        if (Profile.prof == Profile.CHEESE) {
            openQuantity = releasedQuantity;
        } else {
            openQuantity = releasedQuantity + systemPickedQuantity;
        }

    }

    @Override
    protected void setBatchQuantityInternal(Batch batch, double val) {
        batch.setPickedQuantity(val);
    }

    @Override
    protected double getBatchQuantityInternal(Batch batch) {
        return batch.getPickedQuantity();
    }

    @Override
    protected double getBatchExpectedQuantityInternal(Batch batch) {
        return batch.getAssignedQuantity();
    }

    @Override
    protected void setLocationQuantityInternal(Location location, double val) {
        location.pickedQuantity = val;
    }

    @Override
    protected double getLocationQuantityInternal(Location location) {
        return location.pickedQuantity;
    }

    @Override
    public boolean useBatches() {
        // Batches are used only when pklDisableBsn is off and the line either does not use
        // locations or the item's pick method is not ByLocation; e.g. a line using locations for a
        // ByLocation item gets false whatever the base class says.
        if ((!Options.opts.pklDisableBsn) && (!useLocations() || item.pickMethod() != PickIssueMethod.ByLocation)) {
            return super.useBatches();
        } else {
            return false;
        }
    }

    @Override
    public boolean useSerials() {
        // Same condition as useBatches, so batch and serial handling are switched off together.
        if ((!Options.opts.pklDisableBsn) && (!useLocations() || item.pickMethod() != PickIssueMethod.ByLocation)) {
            return super.useSerials();
        } else {
            return false;
        }
    }

    @Override
    public boolean useSerialPicking() {
        return true;
    }

    @Override
    public Object[][] writableNodes() {
        Object[][] nodes = super.writableNodes();

        // Reads baseLine.document, so the base line must belong to a document; pickedQuantity is
        // the line's stock quantity, not the raw quantity field.
        return Util.arrayConcat(Object[].class, nodes,
                new Object[][]{
                        {"orderDocId", baseLine.document.docId},
                        {"orderDocLine", baseLine.lineId},
                        {"orderDocNum", baseLine.document.docNum},
                        {"pickedQuantity", getStockQuantity()},
                });
    }

    @Override
    public boolean isReleaseTransaction() {
        return false;
    }
}
