/*
 * Lists and adds the lines of an IGN document, which never has a base document: every
 * base-document hook throws UnsupportedOperationException. New lines pass through
 * IgnQuantityInputActivity, and profile checks change the flow. CHEESE uses quick creation and one
 * batch per line, and carries the last saved batch's production date into the next quantity input.
 * COATING replaces the batches of coating-powder lines with generated ones and reduces GS1 scans
 * to a plain item barcode.
 */
package de.cyletix.wms.ui.ign;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.util.Coating;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

/**
 * The state type is generic so a subclass can supply its own State.
 */
public class IgnLinesActivity<S extends IgnLinesActivity.State> extends AddLinesActivity<S, IgnDoc, IgnLine, LinesActivity.LineViews> {

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder i) {
        super.onCreate(i);

        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.ign_title_cheese);
        }
    }

    @Override
    protected String getDocNumText(Document result) {
        // Only the document number appears in the header, because there is never a base document
        // number.
        return getString(R.string.lines_text_doc_num, result.docNum);
    }

    @Override
    protected String getBaseDocNumText(Document doc) {
        throw new UnsupportedOperationException("IGN doesn't support base docs.");
    }

    @Override
    protected void getBaseDocLines(Document baseDoc,
                                   ResultHandler<List<? extends Line<?>>> resultHandler,
                                   ExceptionHandler exceptionHandler
    ) {
        throw new UnsupportedOperationException("IGN doesn't support base docs.");
    }

    @Override
    protected IgnLine createLineBasedOnLine(Line<?> baseLine) {
        throw new UnsupportedOperationException("IGN doesn't support base docs.");
    }

    @Override
    protected void getBaseDocTextLines(
            Document baseDoc,
            ResultHandler<List<TextLine>> resultHandler,
            ExceptionHandler exceptionHandler
    ) {
        throw new UnsupportedOperationException("IGN doesn't support base docs.");
    }

    @Override
    protected boolean useQuickLineCreation() {
        return Profile.prof == Profile.CHEESE;
    }

    @Override
    protected boolean useSingleBatchPerLine() {
        return Profile.prof == Profile.CHEESE;
    }

    @Override
    protected Unit getDefaultUnit(Item item) {
        if (Profile.prof == Profile.ICE) {
            // ICE lines default to the item's sales unit, and every other profile uses the stock
            // unit.
            return item.getSalesUnit();
        }
        return item.unitStock;
    }

    @Override
    protected IgnLine createNewListItem() {
        return new IgnLine();
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

    @Override
    protected Class<?> getQuantityInputActivityClass() {
        return IgnQuantityInputActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return IgnEditLineActivity.class;
    }

    @Override
    protected Class<?> getBatchesActivityClass() {
        return IgnBatchesActivity.class;
    }

    @Override
    protected Class<?> getSerialsActivityClass() {
        return IgnSerialsActivity.class;
    }

    @Override
    protected Class<?> getLocationsActivityClass() {
        return IgnLocationsActivity.class;
    }

    @Override
    protected Class<?> getDocEditorActivityClass() {
        return IgnEditDocActivity.class;
    }

    @Override
    protected void showQuantityInputActivity(Item item, Unit unit, double quantity, Warehouse warehouse, boolean serialRequired, String batchNumber, String serialNumber, Date manufactureDate, Date expiryDate, String valuationName, boolean printLabel, String userComment) {
        // cheese reuses the production date of the last added batch when none is given
        if (Profile.prof == Profile.CHEESE) {
            Batch lastBatch = ExternalStorage.get().loadLastAddedIgnBatch();
            // A passed-in date always wins. The stored date fills only a null manufactureDate, and
            // nothing changes when no batch was saved or it has no production date.
            if (lastBatch != null && manufactureDate == null && lastBatch.productionDate != null) {
                manufactureDate = lastBatch.productionDate;
            }
        }

        super.showQuantityInputActivity(item, unit, quantity, warehouse, serialRequired, batchNumber, serialNumber, manufactureDate, expiryDate, valuationName, printLabel, userComment);
    }

    @Override
    protected void quantityInputActivityFinished(IgnLine resultLine) {
        super.quantityInputActivityFinished(resultLine);

        // Batch 0 is remembered only when it has a positive assigned quantity. With a quantity of
        // 0, the previously saved batch stays in place for the next line.
        if (Profile.prof == Profile.CHEESE && resultLine.batches.size() > 0) {
            Batch lastBatch = resultLine.batches.get(0);
            if(lastBatch.getAssignedQuantity() > 0) {
                ExternalStorage.get().saveLastAddedIgnBatch(lastBatch);
            }
        }
    }

    @Override
    protected void addLineFromQuantityInputActivity(IgnLine line) {
        // All four conditions must hold. The generated list then replaces the batches that the
        // quantity screen produced, and the line is added directly without the superclass add.
        if(Profile.prof == Profile.COATING && generateCoatingBatches() && line.item.isCoatingPowder && line.useBatches()) {
            List<Batch> batches = Coating.generateCoatingBatches(line);
            line.batches.clear();
            line.batches.addAll(batches);
            addItem(line);
        } else {
            super.addLineFromQuantityInputActivity(line);
        }
    }

    @Override
    protected void applyQuantityInputActivityResults(IgnLine line, IgnLine result) {
        // When an existing line is edited, only the warehouse is copied from the result, and the
        // generated batches are appended to the line's current batches rather than replacing them.
        if(Profile.prof == Profile.COATING && generateCoatingBatches() && line.item.isCoatingPowder && line.useBatches()) {
            line.warehouse = result.warehouse;
            line.batches.addAll(Coating.generateCoatingBatches(result));
        } else {
            super.applyQuantityInputActivityResults(line, result);
        }
    }

    @Override
    public void handleGS1(GS1 gs1) {
        if(Profile.prof == Profile.COATING) {
            String itemBarcode = gs1.getItemBarcode();
            if (itemBarcode != null) {
                // The item barcode is parsed as an integer and passed on as raw text, which drops
                // leading zeros: "0001234" becomes "1234". Scans without an item barcode are
                // ignored.
                handleRawTextBarcode(String.valueOf(new BigInteger(itemBarcode).intValue()));
            }
        } else {
            super.handleGS1(gs1);
        }
    }

    /**
     * Overridable switch, and here coating batch generation is always on.
     */
    protected boolean generateCoatingBatches() {
        return true;
    }

    /**
     * Empty state class that gives subclasses a base to extend through the type parameter.
     */
    public static class State extends AddLinesActivity.State<IgnLine> {

    }
}
