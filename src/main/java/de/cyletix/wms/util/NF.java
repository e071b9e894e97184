/*
 * Number parsing and formatting for the UI. Quantities and prices use cached DecimalFormats built
 * from the rounding digit counts in RuntimeStorage and rebuilt by the reset methods. The quantity
 * format is created on first use, but the price format only by resetPriceFormatter. Parsing
 * returns 0 for text it cannot read, and the unit-aware formatters fill string resources.
 */
package de.cyletix.wms.util;

import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.storage.RuntimeStorage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressWarnings("SameParameterValue")
public final class NF {

    private static DecimalFormat qtyFormat;
    private static DecimalFormat priceFormat;

    public static void resetQuantityFormatter() {
        qtyFormat = formatWithDigits(RuntimeStorage.get().getQuantityRoundingDigits());
    }

    public static void resetPriceFormatter() {
        priceFormat = formatWithDigits(RuntimeStorage.get().getPriceRoundingDigits());
    }

    private static DecimalFormat formatWithDigits(int digits) {
        // Two digits give the pattern "#.##" and 0 or fewer give "#"; Locale.ROOT fixes '.' as the
        // separator, so with two digits 3.456 prints as "3.46" and 2.0 as "2".
        StringBuilder sb = new StringBuilder("#");
        if (digits > 0) {
            sb.append('.');
        }
        for (int i = 0; i < digits; ++i) {
            sb.append('#');
        }
        return new DecimalFormat(sb.toString(), new DecimalFormatSymbols(Locale.ROOT));
    }

    public static int parseInt(TextView view) {
        return parseInt(view.getText().toString());
    }

    /**
     * Any text Integer.parseInt rejects, such as "", "abc" or "1.5", yields 0, indistinguishable
     * from a real zero.
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double parseDouble(TextView view) {
        return parseDouble(view.getText().toString());
    }

    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String format(int i) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d", i);
    }

    public static String format(long i) {
        return String.format(Locale.US, "%d", i);
    }

    public static String format(double d) {
        if (qtyFormat == null)
            resetQuantityFormatter();
        return qtyFormat.format(d);
    }

    public static String format(double d, String unit) {
        String qty = NF.format(d);
        // A null or empty unit is replaced by the placeholder resource, so the unit slot is always
        // filled.
        if (Str.empty(unit))
            unit = App.app.getString(R.string.unit_placeholder);
        return App.app.getString(R.string.quantity_with_unit, qty, unit);
    }

    public static String format(double d, double outOf, String unit) {
        String qty = NF.format(d);
        String qtyOutOf = NF.format(outOf);
        if (Str.empty(unit))
            unit = App.app.getString(R.string.unit_placeholder);
        return App.app.getString(R.string.quantity_x_of_y_with_unit, qty, qtyOutOf, unit);
    }

    public static String formatPrice(double d) {
        // priceFormat is set only by resetPriceFormatter, which must have run before this is
        // called.
        return priceFormat.format(d);
    }

    public static String formatPriceWithCurrency(double d) {
        return priceFormat.format(d) + ' ' + RuntimeStorage.get().getCurrencySymbol();
    }
}
