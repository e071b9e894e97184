/*
 * Validates a batch number entered for an item through a chain of checks. Some are asynchronous
 * and some ask the user. The order is: the batch must be in the warehouse's stock, the quantity
 * must not exceed its on-hand amount, no batch with an earlier expiry date may remain, the batch
 * must not be expired, and its status must be Released. Hard failures show an alert and call the
 * exception handler with null. Warnings ask yes or no, where yes continues the chain and no calls
 * the exception handler with null. The result handler receives the batch only at the end of the
 * chain, and stock-loading errors go straight to the exception handler.
 */
package de.cyletix.wms.ui.generic;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.util.List;

public class UiUtil {
    /* Checks if the entered batch number is in stock in the warehouse. If yes, further checks if quantity is too much,
       older batches exist, batch is expired or locked. Handlers are called if necessary.
     */
    public static void checkBatch(final BaseActivity<?> activity, final Item item, Warehouse warehouse, final String batchNo, final double qty,
                                  final ResultHandler<Batch> resultHandler, final ExceptionHandler exceptionHandler) {
        // The warehouse's batch stock list is loaded once and reused for the later older-batch
        // comparison.
        B1IO.in().getBatchStock(item.code, warehouse, batchStocks -> {

            // Only an exact, case-sensitive match on the batch number counts, and Fn.find picks
            // one matching stock entry.
            BatchStock batchStock = Fn.find(batchStocks, stock -> stock.batch.batchNumber.equals(batchNo));

            // A qty of -1 turns off the quantity check. For example, qty 5 with onHand 3 is
            // rejected, while qty -1 always passes this step.
            if (batchStock == null) {
                Alert.show(activity, R.string.error_not_found_batch_number);
                exceptionHandler.run(null);
            } else if (qty != -1 && qty > batchStock.onHand) {
                Alert.show(activity, R.string.error_input_over_qty_batch);
                exceptionHandler.run(null);
            } else {
                checkOlderBatches(activity, batchStocks, batchStock.batch, resultHandler, exceptionHandler);
            }
        }, exceptionHandler);
    }

    /**
     * Looks among the loaded stocks for a batch that expires earlier than the chosen one, and
     * warns about it before the expiry check.
     */
    private static void checkOlderBatches(BaseActivity<?> activity, List<BatchStock> batchStocks, Batch batch,
                                          ResultHandler<Batch> resultHandler, final ExceptionHandler exceptionHandler) {
        // A batch without an expiry date cannot be compared, so the older-batch warning is skipped
        // entirely.
        if (batch.expiryDate == null) {
            checkBatchExpired(activity, batch, resultHandler, exceptionHandler);
            return;
        }

        // Stocks without an expiry date are ignored, and the comparison is strictly less, so a tie
        // keeps the chosen batch. For example, if the chosen batch expires on the 10th and others
        // on the 7th and the 8th, the one from the 7th is reported.
        Batch oldestBatch = batch;
        for (BatchStock batchStock : batchStocks) {
            if (batchStock.batch.expiryDate != null && batchStock.batch.expiryDate.compareTo(oldestBatch.expiryDate) < 0)
                oldestBatch = batchStock.batch;
        }

        // oldestBatch only changes when a strictly earlier batch is found, so this reference
        // comparison tells whether any older batch exists.
        if (oldestBatch == batch) {
            checkBatchExpired(activity, batch, resultHandler, exceptionHandler);
            return;
        }

        String itemCode = batch.item.code;
        String oldestBatchNumber = oldestBatch.batchNumber;

        // Without storage locations there is nothing more to look up, so the user is asked right
        // away about the older batch.
        if (!batch.warehouse.hasLocations) {
            Alert.promptYesNo(activity, activity.getString(R.string.quantity_input_prompt_older_batch, oldestBatch.batchNumber),
                    () -> checkBatchExpired(activity, batch, resultHandler, exceptionHandler),
                    () -> exceptionHandler.run(null));
            return;
        }

        // With locations, the stock of the older batch is fetched per location, and only locations
        // with a positive quantity matter.
        B1IO.in().getBatchLocationStock(itemCode, oldestBatchNumber, locationStocks -> {
            List<LocationStock> positiveLocationStocks = Fn.filter(locationStocks, locationStock -> locationStock.quantity > 0);

            // If the older batch is not actually stocked anywhere, the warning is dropped and the
            // chain continues.
            if (positiveLocationStocks.isEmpty())
                checkBatchExpired(activity, batch, resultHandler, exceptionHandler);
            else
                Alert.promptYesNo(activity, promptString(activity, oldestBatchNumber, positiveLocationStocks),
                        () -> checkBatchExpired(activity, batch, resultHandler, exceptionHandler),
                        () -> exceptionHandler.run(null));
        }, exceptionHandler);
    }

    /**
     * One location uses the single-location text. Several locations are listed one per line as
     * "code: quantity", for example "A1: 3\nB2: 5".
     */
    private static String promptString(BaseActivity<?> activity, String oldestBatchNumber, List<LocationStock> positiveLocationStocks) {
        if (positiveLocationStocks.size() == 1)
            return activity.getString(R.string.quantity_input_prompt_older_batch_with_location,
                    oldestBatchNumber, positiveLocationStocks.get(0).location.code);

        List<String> locationStockStrings = Fn.map(positiveLocationStocks, UiUtil::formatLocationStock);
        return activity.getString(R.string.quantity_input_prompt_older_batch_with_locations,
                oldestBatchNumber, Str.join("\n", locationStockStrings));
    }

    private static String formatLocationStock(LocationStock locationStock) {
        return locationStock.location.code + ": " + NF.format(locationStock.quantity);
    }

    private static void checkBatchExpired(BaseActivity<?> activity, Batch batch,
                                          ResultHandler<Batch> resultHandler, final ExceptionHandler exceptionHandler) {
        // Confirming the expiry warning continues to the status check, and declining aborts
        // through the exception handler.
        if (batch.isExpired())
            Alert.promptYesNo(activity, R.string.quantity_input_prompt_batch_expired,
                    () -> checkBatchStatus(activity, batch, resultHandler, exceptionHandler),
                    () -> exceptionHandler.run(null));
        else
            checkBatchStatus(activity, batch, resultHandler, exceptionHandler);
    }

    private static void checkBatchStatus(BaseActivity<?> activity, Batch batch,
                                         ResultHandler<Batch> resultHandler, final ExceptionHandler exceptionHandler) {
        // Any status other than Released triggers the lock prompt, and yes still hands the batch
        // to the result handler.
        if (batch.status != Batch.Status.Released)
            Alert.promptYesNo(activity, R.string.quantity_input_prompt_batch_locked,
                    () -> resultHandler.run(batch),
                    () -> exceptionHandler.run(null));
        else
            resultHandler.run(batch);
    }
}
