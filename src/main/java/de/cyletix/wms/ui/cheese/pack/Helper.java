package de.cyletix.wms.ui.cheese.pack;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.ExceptionHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class Helper {

    /**
     * Pattern yyyyMMdd gives eight digits: year, month, day. Locale.ROOT keeps the digits
     * independent of the device locale.
     */
    private static final DateFormat RefDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);

    /**
     * Issues the recipe cheese first and creates the receipt only from the success
     * callback. If the issue fails, no receipt is created. If the receipt fails, nothing here
     * reverses the issue that is already booked.
     */
    static void bookPackaging(Day day, Item salesItem, Item recipeItem, BatchStock recipeBatchStock,
                              double packedQuantity, Date productionDate, int additionalExpiryDays,
                              Runnable onSuccess, ExceptionHandler onError) {

       bookIgeForPackaging(day, salesItem, recipeItem, recipeBatchStock, packedQuantity,

               () -> bookIgnForPackaging(day, salesItem, packedQuantity, productionDate, additionalExpiryDays,
                onSuccess, onError), onError);
    }

    private static void bookIgeForPackaging(Day day, Item salesItem, Item recipeItem, BatchStock recipeBatchStock,
                                            double packedQuantity, Runnable onSuccess, ExceptionHandler onError) {

        // Despite its name, this is a factor per packed sales unit: pieces per unit times the
        // stock base ratio.
        double packedQuantityInPieces = salesItem.cheesePiecesPerUnit * salesItem.unitStock.getBaseRatio();

        IgeDoc igeDoc = new IgeDoc();
        igeDoc.reference = RefDateFormat.format(day.date);
        igeDoc.comments = "Verpackung " + salesItem.code + " (" + salesItem.name + ")";

        IgeLine igeLine = new IgeLine();
        igeLine.item = recipeItem;
        igeLine.warehouse = recipeItem.defaultWarehouse;
        igeLine.setUnit(recipeItem.unitStock);
        // Ties the issue line to the sales item it was packed into.
        igeLine.freeText = salesItem.code;

        Batch batch = new Batch();
        igeLine.batches.add(batch);
        batch.item = recipeItem;
        batch.batchNumber = recipeBatchStock.batch.batchNumber;
        batch.warehouse = recipeItem.defaultWarehouse;
        batch.unit = recipeItem.unitStock;
        // Example: 3 units packed with a factor of 4 issues 12. The amount is capped at the
        // batch's on-hand quantity, so the issue never exceeds the stock.
        batch.setAssignedQuantity(Math.min(packedQuantity * packedQuantityInPieces, recipeBatchStock.onHand));

        Set<IgeLine> igeLines = Collections.singleton(igeLine);
        B1IO.out().createDocument(igeDoc, igeLines, onSuccess, onError);
    }

    private static void bookIgnForPackaging(Day day, Item salesItem, double packedQuantity,
                                            Date productionDate, int additionalExpiryDays,
                                            Runnable onSuccess, ExceptionHandler onError) {

        IgnDoc ignDoc = new IgnDoc();
        ignDoc.reference = RefDateFormat.format(day.date);
        ignDoc.comments = "Verpackung";

        IgnLine ignLine = new IgnLine();
        ignLine.item = salesItem;
        ignLine.warehouse = salesItem.defaultWarehouse;
        ignLine.setUnit(salesItem.unitStock);

        Batch batch = new Batch();
        ignLine.batches.add(batch);
        batch.item = salesItem;
        // Batch number and expiry date come from the same item, production date and extra days, so
        // they stay consistent.
        batch.batchNumber = Cheese.generateBatchNumber(salesItem, productionDate, additionalExpiryDays);
        batch.warehouse = salesItem.defaultWarehouse;
        batch.unit = salesItem.unitStock;
        batch.productionDate = productionDate;
        batch.expiryDate = Cheese.expiryDate(salesItem, productionDate, additionalExpiryDays);
        // The receipt takes the entered quantity in sales units, unaffected by the on-hand cap on
        // the issue side.
        batch.setAssignedQuantity(packedQuantity);

        Set<IgnLine> ignLines = Collections.singleton(ignLine);
        B1IO.out().createDocument(ignDoc, ignLines, onSuccess, onError);
    }
}
