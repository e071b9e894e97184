/*
 * Parses and formats dates and times entered in text fields. Every pattern uses Locale.ROOT and
 * strict parsing, so impossible dates such as 31.02.2024 are rejected. parse accepts short inputs
 * and fills in a missing month and year from today. format writes dd.MM.yyyy, or MM-dd-yyyy with
 * the dateIN option, and fixDate/fixTime combine parsing and formatting to normalize a field in
 * place. parseSapTime and makeSapTime convert between Date and an integer HHmm time.
 */
package de.cyletix.wms.util;

import android.widget.TextView;

import de.cyletix.wms.models.settings.Options;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class DF {
    private static final DateFormat MainDateFormat = df("dd.MM.yyyy");
    private static final DateFormat InternationalDateFormat = df("MM-dd-yyyy");
    private static final DateFormat ShortDateFormat = df("dd.MM.yy");
    private static final DateFormat MainTimeFormat = df("HH:mm");
    private static final DateFormat ShortTimeFormat = df("HHmm");

    private static final DateFormat DDDateFormat = df("dd");
    private static final DateFormat DDMMDateFormat = df("ddMM");
    private static final DateFormat DDMM2DateFormat = df("dd.MM");
    private static final DateFormat DDMMYYDateFormat = df("ddMMyy");
    private static final DateFormat DDMMYYYYDateFormat = df("ddMMyyyy");

    private static DateFormat df(String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ROOT);
        df.setLenient(false);
        return df;
    }

    public static Date parse(TextView dateField) {
        return parse(dateField.getText().toString());
    }

    /**
     * Needs Options.opts to be set already, which App.onCreate does. After '-' and '/' become '.',
     * the length picks the pattern: 1–2 is a day, 4 is ddMM, 5 is dd.MM, 6 is ddMMyy, 8 is
     * dd.MM.yy or ddMMyyyy, and 10 is dd.MM.yyyy. Any other length, or a failed parse, returns
     * null. Example: "05/03/24" becomes "05.03.24", which is 5 March.
     */
    public static Date parse(String dateString) {
        // With "dateIN", text in the MM-dd-yyyy output format is read back month-first.
        if (Objects.equals(Options.opts.dateformat, "dateIN") && dateString.length() == 10 && dateString.contains("-")) {
            try {
                return InternationalDateFormat.parse(dateString);
            } catch (ParseException e) {
                // not MM-dd-yyyy: continue with the formats below
            }
        }

        dateString = dateString.replace('-', '.').replace('/', '.');
        Date d = null;

        try {
            switch (dateString.length()) {
                case 1:
                case 2:
                    d = DDDateFormat.parse(dateString);
                    if (d != null) {
                        d = addCurrentMonthAndYear(d);
                    }

                    break;

                case 4:
                    d = DDMMDateFormat.parse(dateString);
                    if (d != null) {
                        d = addCurrentYear(d);
                    }

                    break;

                case 5:
                    d = DDMM2DateFormat.parse(dateString);
                    if (d != null) {
                        d = addCurrentYear(d);
                    }

                    break;

                case 6:
                    d = DDMMYYDateFormat.parse(dateString);
                    break;

                case 8:
                    // With dots this is dd.MM.yy, without them ddMMyyyy, so "05032024" is 5 March
                    // 2024.
                    if (dateString.contains(".")) {
                        d = ShortDateFormat.parse(dateString);
                    } else {
                        d = DDMMYYYYDateFormat.parse(dateString);
                    }

                    break;

                case 10:
                    d = MainDateFormat.parse(dateString);
                    break;
            }

        } catch (ParseException e) {
            // format not recognized: d = null
        }

        return d;
    }

    /**
     * A day-only parse yields a date in January 1970, so this replaces the year and month with
     * today's and keeps the day. Calendar is lenient, so day 31 in a 30-day current month rolls
     * over to the 1st of the next month.
     */
    private static Date addCurrentMonthAndYear(Date d) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        cal.setTime(d);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return cal.getTime();
    }

    /**
     * Used for ddMM and dd.MM input: the year becomes the current one, while day and month stay as
     * parsed.
     */
    private static Date addCurrentYear(Date d) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        cal.setTime(d);
        cal.set(Calendar.YEAR, year);
        return cal.getTime();
    }

    public static Date parseTime(TextView timeField) {
        return parseTime(timeField.getText().toString());
    }

    /**
     * Reads four characters as HHmm and five as HH:mm; any other length returns null, so "930" is
     * rejected and "0930" is accepted.
     */
    public static Date parseTime(String timeString) {
        Date d = null;

        try {
            if (timeString.length() == 4) {
                d = ShortTimeFormat.parse(timeString);
            } else if (timeString.length() == 5) {
                d = MainTimeFormat.parse(timeString);
            }

        } catch (ParseException e) {
            // format not recognized: d = null
        }

        return d;
    }

    /**
     * Null is logged as an error and formatted as empty text; formatNullable is the variant that
     * stays silent on null.
     */
    public static String format(Date date) {
        if (date == null) {
            Util.error("DF.format() called on null.");
            return "";
        }

        if (Objects.equals(Options.opts.dateformat, "dateIN")) {
            return InternationalDateFormat.format(date);
        } else {
            return MainDateFormat.format(date);
        }
    }

    public static String formatNullable(Date date) {
        if (date == null) return "";
        return format(date);
    }

    public static String formatTime(Date date) {
        if (date == null) {
            Util.error("formatTime called on null.");
            return "";
        }

        return MainTimeFormat.format(date);
    }

    /**
     * Text that does not parse is left unchanged in the field.
     */
    public static void fixDate(TextView field) {
        Date d = parse(field);
        if (d != null) field.setText(format(d));
    }

    public static void fixTime(TextView field) {
        Date d = parseTime(field);
        if (d != null) field.setText(formatTime(d));
    }

    /**
     * Zero-pads to four digits first, so 930 becomes "0930", which is 09:30 on 1 January 1970.
     * Hours above 23 or minutes above 59, as in 1275, fail the strict parse and return null.
     */
    public static Date parseSapTime(int sapTime) {
        String s = String.format(Locale.US, "%04d", sapTime);

        try {
            return ShortTimeFormat.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reverses parseSapTime using the device time zone: 14:05 gives 1405.
     */
    public static int makeSapTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
    }
}
