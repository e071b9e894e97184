/*
 * Fills a label template held in a StringBuilder in fixed passes: simple @name@ values registered
 * through put, item prices, the current date, user inputs, reformatted dates, and finally barcode
 * images. Each pass goes through replaceAll, which rescans the builder after every edit but
 * resumes after the inserted text. A pass therefore never rereads its own substitutions, while
 * later passes do see them. Callers create an instance, register every simple placeholder the
 * template may use, then call execute.
 */
package de.cyletix.wms.print.label;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemPrice;
import de.cyletix.wms.util.BarcodeGenerator;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TemplateReplacer {
    /**
     * Barcode arguments are a BarcodeFormat constant name, a width, a height and the text to
     * encode; the text is matched lazily up to the closing )@.
     */
    private static final String BarcodeDefinition = "([A-Z0-9_]+),([0-9]+),([0-9]+),(.+?)";
    private static final String DateChars = "[a-zA-Z0-9_ /#.,:;-]+";

    /**
     * Group 1 is the input key, group 2 an optional prompt still wrapped in square brackets, and
     * group 3 an optional list of choices starting with a semicolon; prompts and choices accept
     * any Unicode letter or digit.
     */
    static final Pattern InputPlaceholderPattern = Pattern.compile("@input\\(([a-zA-Z0-9_-]+)(\\[[\\p{L}\\p{N}_ /#.,:;-]+])?(;[\\p{L}\\p{N}_ /#.,:;-]+)?\\)@");
    private static final Pattern SimplePlaceholderPattern = Pattern.compile("@([a-zA-Z0-9]+)@");
    private static final Pattern PricePlaceholderPattern = Pattern.compile("@itemPrice(|RawValue|FormattedValue|CurrencyCode|CurrencySymbol)\\(([0-9]+)\\)@");
    private static final Pattern DatePlaceholderPattern = Pattern.compile("@date\\((" + DateChars + ")\\)@");
    /**
     * Three parts separated by |: the date text, the pattern to parse it with, and the pattern to
     * print it with.
     */
    private static final Pattern DateFormatPlaceholderPattern = Pattern.compile("@dateReformat\\((" + DateChars + ")\\|(" + DateChars + ")\\|(" + DateChars + ")\\)@");
    private static final Pattern BarcodeImgPattern = Pattern.compile("@barcode\\(" + BarcodeDefinition + "\\)@");
    private static final Pattern BarcodeSrcPattern = Pattern.compile("@barcodeSrc\\(" + BarcodeDefinition + "\\)@");
    private static final Pattern BarcodeBase64Pattern = Pattern.compile("@barcodeBase64\\(" + BarcodeDefinition + "\\)@");

    private final Map<String, String> simplePlaceholderReplacements = new HashMap<>();
    private final Set<String> simplePlaceholdersToIgnore = new HashSet<>();

    TemplateReplacer() {
        // @useJavaScript@ passes through unchanged instead of raising the unknown-placeholder
        // error.
        simplePlaceholdersToIgnore.add("useJavaScript");
    }

    interface StringMaker<T> {
        String make(T t);
    }

    <T> void put(String ph, T obj, StringMaker<T> maker) {
        // A null source object gives a dash without calling the maker, so makers may dereference
        // their argument freely. Registering a key again overwrites its earlier value.
        simplePlaceholderReplacements.put(ph, obj != null ? Util.ifNull(maker.make(obj), "-") : "-");
    }

    void put(String ph, String str) {
        simplePlaceholderReplacements.put(ph, Util.ifNull(str, "-"));
    }

    String execute(String template, Item item, Map<String, String> userInput) throws WriterException, IOException {
        StringBuilder builder = new StringBuilder(template);

        // Replace simple placeholders
        replaceSimplePlaceholders(builder);

        // Replace price placeholders
        if (item != null) {
            replacePricePlaceholders(builder, item);
        }

        // Replace date placeholders
        replaceDatePlaceholders(builder);

        // Replace user inputs
        if (userInput != null) {
            replaceUserInputPlaceholders(builder, userInput);
        }

        // Replace date format placeholders
        replaceDateFormatPlaceholders(builder);

        // Replace barcodes
        replaceBarcodePlaceholders(builder);

        return builder.toString();
    }

    private void replaceSimplePlaceholders(StringBuilder builder) {
        replaceAll(builder, SimplePlaceholderPattern, m -> {
            String key = m.group(1);
            if (simplePlaceholdersToIgnore.contains(key)) {
                return m.group();
            }
            // A key with no registered value aborts the whole fill.
            String value = simplePlaceholderReplacements.get(key);
            if (value == null) {
                throw new RuntimeException("Unknown placeholder: " + key);
            }
            return value;
        });
    }

    private void replacePricePlaceholders(StringBuilder builder, Item item) throws IOException {
        replaceAll(builder, PricePlaceholderPattern, m -> {
            String type = m.group(1);
            String sPriceList = m.group(2);
            if (type == null || sPriceList == null) {
                throw new RuntimeException("Invalid price placeholder in label template.");
            }
            int priceList = Integer.parseInt(sPriceList);
            // Each matched price placeholder makes its own getItemPrice call for its price list.
            ItemPrice price = B1IO.in().getItemPrice(item, priceList);
            switch (type) {
                case "":
                    return price.format();
                case "RawValue":
                    return Double.toString(price.getValue());
                case "FormattedValue":
                    return price.formatValue();
                case "CurrencyCode":
                    return price.getCurrencyCode();
                case "CurrencySymbol":
                    return price.getCurrencySymbol();
            }
            throw new RuntimeException("Invalid price placeholder in label template.");
        });
    }

    private void replaceDatePlaceholders(StringBuilder builder) {
        replaceAll(builder, DatePlaceholderPattern, m -> {
            String format = m.group(1);
            // The pattern comes from the template and is applied to the current moment in the
            // default locale; an invalid pattern makes SimpleDateFormat throw
            // IllegalArgumentException.
            SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
            return df.format(new Date());
        });
    }

    private void replaceUserInputPlaceholders(StringBuilder builder, Map<String, String> userInput) {
        if (userInput == null) {
            return;
        }
        replaceAll(builder, InputPlaceholderPattern, m -> {
            String key = m.group(1);
            // A key the user gave no value for becomes empty text.
            return Util.ifNull(userInput.get(key), "");
        });
    }

    private void replaceDateFormatPlaceholders(StringBuilder builder) {
        replaceAll(builder, DateFormatPlaceholderPattern, m -> {
            String inputString = m.group(1);
            DateFormat inputFormat = new SimpleDateFormat(m.group(2), Locale.getDefault());
            DateFormat outputFormat = new SimpleDateFormat(m.group(3), Locale.getDefault());
            Date date = null;
            try {
                date = inputFormat.parse(inputString);
            } catch (ParseException ignored) {
            }
            // Text that fails to parse leaves date null, so the epoch, Date(0), is printed in the
            // output pattern rather than failing the fill.
            return outputFormat.format(date == null ? new Date(0) : date);
        });
    }

    private void replaceBarcodePlaceholders(StringBuilder builder) throws WriterException {
        // The @barcode( pattern needs a parenthesis right after barcode, so it does not match
        // @barcodeSrc( or @barcodeBase64( markers.
        replaceAll(builder, BarcodeImgPattern, TemplateReplacer::barcodeImg);
        replaceAll(builder, BarcodeSrcPattern, TemplateReplacer::barcodeSrc);
        replaceAll(builder, BarcodeBase64Pattern, TemplateReplacer::barcodeBase64);
    }


    private <C extends Exception> void replaceAll(StringBuilder b, Pattern p, Fn.Mapper<Matcher, String, C> replacer) throws C {
        Matcher matcher = p.matcher(b);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String replacement = replacer.apply(matcher);
            b.replace(start, end, replacement);
            matcher.reset(b);
            matcher.region(start + replacement.length(), b.length());
        }
    }

    private static String barcodeImg(Matcher m) throws WriterException {
        return "<img src='" + barcodeSrc(m) + "' />";
    }

    private static String barcodeSrc(Matcher m) throws WriterException {
        return "data:image/png;base64," + barcodeBase64(m);
    }

    private static String barcodeBase64(Matcher m) throws WriterException {
        // valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat constant,
        // such as CODE128 without the underscore.
        BarcodeFormat format = BarcodeFormat.valueOf(m.group(1));
        int width = Integer.parseInt(Objects.requireNonNull(m.group(2)));
        int height = Integer.parseInt(Objects.requireNonNull(m.group(3)));
        String text = Objects.requireNonNull(m.group(4));

        return BarcodeGenerator.base64PngBarcode(text, format, width, height);
    }
}
