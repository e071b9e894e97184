package de.cyletix.wms.util;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Unit;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Batch numbers, expiry dates and pile units for cheese items.
 */
public class Cheese {
    private static final DateFormat ExpiryDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * yyyyDDD pads the day of the year to three digits: day 32 gives "yyyy032".
     */
    private static final DateFormat PackDayFormat = new SimpleDateFormat("yyyyDDD", Locale.US);
    private static final DateFormat UniquifiedBatchDF = new SimpleDateFormat("yyMMdd", Locale.US);
    private static final DateFormat MeggleDateFormat = new SimpleDateFormat("MMyy", Locale.US);

    /**
     * Batch # from the packaging day (yyyyDDD) or from the expiry date (yyyyMMdd), according to item
     *
     * @param item              item of the batch
     * @param packDate          date of packaging
     * @param addedDaysToExpiry extra days added to the expiry date
     * @return batch #
     */
    public static String generateBatchNumber(Item item, Date packDate, int addedDaysToExpiry) {
        if (item.usesPackagingDay) {
            return PackDayFormat.format(packDate);
        } else {
            Date expiry = expiryDate(item, packDate, addedDaysToExpiry);
            return ExpiryDateFormat.format(expiry);
        }
    }

    public static String generateBatchNumber(Item item, Date packDate) {
        return generateBatchNumber(item, packDate, 0);
    }

    /**
     * @param item     item of the batch
     * @param packDate date of packaging
     * @param addDays  extra days added to the expiry date
     * @return expiry date, or null if the item uses the packaging day
     */
    public static Date expiryDate(Item item, Date packDate, int addDays) {
        if (item.usesPackagingDay) return null;

        // Adds calendar days in the default time zone, so month and year roll over.
        Calendar cal = Calendar.getInstance();
        cal.setTime(packDate);
        cal.add(Calendar.DAY_OF_MONTH, itemExpiryDays(item) + addDays);
        return cal.getTime();
    }

    public static Date expiryDate(Item item, Date packDate) {
        return expiryDate(item, packDate, 0);
    }

    /**
     * @return # days after which a batch from this item expires
     */
    private static int itemExpiryDays(Item item) {
        // A value of 0 or less falls back to 49 days.
        int days = NF.parseInt(item.additionalIdentifier);
        if (days <= 0) days = 49;
        return days;
    }

    /**
     * Generates an uniquified batch number from batch #, packaging date and a uniquifying id.
     *
     * @param chshORbatch        batch # or x-th batch of the day
     * @param packDate           date of packaging
     * @param chshORlocBarcodeId CHSH or location barcode for uniquifying
     * @return uniquified batch #, or "" if any part is missing
     */
    public static String uniquifiedBatchNumber(String chshORbatch, Date packDate, String chshORlocBarcodeId) {
        if (Str.empty(chshORbatch) || packDate == null || Str.empty(chshORlocBarcodeId)) {
            return "";
        }

        // With batch "3" and code "X1", the result has the form "3-yyMMdd-X1".
        String batchDay = UniquifiedBatchDF.format(packDate);
        return String.format(Locale.US, "%s-%s-%s", chshORbatch, batchDay, chshORlocBarcodeId);
    }

    /**
     * Reads the expiry date (MMyy at positions 6 to 9) from a batch number.
     * @param batchNumber B# (may be uniquified)
     * @return date of expiry, or null if it cannot be read
     */
    public static Date expiryDateFromBatchNumber(String batchNumber) {
        try {
            // Characters 6 to 9 as MMyy. The result is the first day of that month. Strings
            // shorter than 10 characters, or unparsable ones, give null.
            String dateString = batchNumber.substring(6, 10);
            return MeggleDateFormat.parse(dateString);
        } catch (ParseException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Artificial Unit for Item and Quantity.
     */
    public static Unit pileUnit(Item item) {
        // Items in a group without a pile quantity get no pile unit.
        double pile = pileQuantityForItemGroup(item.groupId);
        if (pile == -1) return null;

        // Units per pile: 3600 pieces per pile at 12 pieces per unit gives 300.
        double qty = pile / item.cheesePiecesPerUnit;
        String name = "Stöße";
        return new Unit(0, name, name, 1, qty);
    }

    /**
     * Rounds up to the next half: 2.2 gives 2.5, 2.5 stays 2.5, 2.6 gives 3.0.
     */
    public static double halfCeil(double value) {
        return Math.ceil(value * 2) / 2;
    }

    /**
     * Quantity per pile for the given item group, or -1 for groups without one.
     */
    public static int pileQuantityForItemGroup(int itemGroupNumber) {
        switch (itemGroupNumber) {
            case 101:
                return 2520;

            case 100:
            case 102:
            case 114:
            case 124:
            case 129:
                return 3600;

            case 103:
            case 107:
                return 1800;

            case 108:
                return 2520;

            case 104:
            case 113:
            case 128:
                return 6600;

            case 105:
            case 109:
            case 115:
                return 1500;

            case 116:
                return 2160;

            case 111:
            case 112:
                return 4050;

            case 117:
                return 2160;

            default:
                return -1;
        }
    }
}
