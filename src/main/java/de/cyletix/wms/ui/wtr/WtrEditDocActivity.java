/*
 * Document editor for stock transfers based on transfer requests. After booking, the ICE profile
 * also creates an Ige document for lines whose target warehouse is 071, 072 or 073. The normal
 * success handling runs once that succeeds, when no such line exists, or when the user declines a
 * retry. Other profiles go straight to it.
 */
package de.cyletix.wms.ui.wtr;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.Fn;

import java.util.List;

public class WtrEditDocActivity extends EditDocActivity<WtrDoc, WtqDoc, WtrLine> {

    @Override protected WtrDoc createDocument() { return new WtrDoc(); }

    @Override protected Class<?> getBookedDocActivityClass() { return WtrBookedDocActivity.class; }

    /**
     * The flag is forwarded unchanged for non-ICE profiles. The ICE path passes false, or true
     * after a declined retry.
     */
    @Override protected void handleSuccess(boolean dIdNumStillNo) {
        if (Profile.prof != Profile.ICE) {
            super.handleSuccess(dIdNumStillNo);
            return;
        }
        sendIceIge();
    }

    private void sendIceIge() {
        // Lines into any other target warehouse map to null instead of an Ige line.
        List<IgeLine> igeLines = Fn.mapAndFilter(lines, line -> {
            switch (line.warehouseTo.code) {
                case "071": case "072": case "073":
                    IgeLine igeLine = new IgeLine();
                    igeLine.item = line.item;
                    igeLine.setUnit(line.unit);
                    igeLine.warehouse = line.warehouseTo;
                    // For batch-managed items the quantity travels in the copied batches, each
                    // keeping its number and assigned quantity; otherwise the line quantity is
                    // copied directly.
                    if (igeLine.useBatches()) {
                        igeLine.batches.addAll(Fn.map(line.batches, b -> {
                            Batch batch = new Batch();
                            batch.batchNumber = b.batchNumber;
                            batch.item = line.item;
                            batch.unit = line.item.unitStock;
                            // The batch uses the target warehouse and the stock unit, while the
                            // Ige line uses the target warehouse and the transfer unit.
                            batch.warehouse = line.warehouseTo;
                            batch.setAssignedQuantity(b.getAssignedQuantity());
                            return batch;
                        }));
                    } else {
                        igeLine.setQuantity(line.getQuantity());
                    }
                    return igeLine;
                default: return null;
            }
        });
        // With no qualifying line, nothing extra is booked and success is reported with false.
        if (!igeLines.isEmpty()) {
            commitIceIge(igeLines);
        } else {
            super.handleSuccess(false);
        }
    }

    /**
     * On failure the exception is reported first. A yes/no prompt then either resubmits the same
     * lines or finishes with true, since the transfer is already booked but the Ige document is
     * not.
     */
    private void commitIceIge(final List<IgeLine> igeLines) {
        showProgressDialog();
        final IgeDoc igeDoc = new IgeDoc();
        B1IO.out().createDocument(igeDoc, igeLines, () -> {
            dismissProgressDialog();
            super.handleSuccess(false);
        }, e -> reportException(e, () -> {
                Alert.promptYesNo(this, R.string.ice_wtr_booked_but_ige_failed,
                        () -> commitIceIge(igeLines), () -> super.handleSuccess(true));
            }
        ));
    }
}
