/*
 * Holds an immutable price as a double amount plus a currency code, and renders it for display.
 * The constructor looks up a display symbol once through the static currencyCodeToSymbol table and
 * stores it beside the code. All text output goes through one shared two-decimal formatter, so
 * format and formatValue agree on rounding and decimal separator. The code and symbol getters
 * shield callers from the null that a null currency produces, while getValue returns the unrounded
 * amount.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class ItemPrice implements Model {
    /**
     * Stored unrounded; rounding to two places happens only when text is produced, so getValue and
     * formatValue can differ, e.g. 1.239 stored versus 1.24 printed.
     */
    private final double value;
    /**
     * Currency code exactly as passed in, possibly null; it is matched exactly against the
     * upper-case codes in currencyCodeToSymbol.
     */
    private final String currency;
    /**
     * Derived once in the constructor from currency: null when currency is null, ?? when the code
     * is not in the table.
     */
    private final String symbol;
    /**
     * Pattern 0.00 forces exactly two fraction digits and at least one integer digit with no
     * grouping, e.g. 0.5 becomes 0.50 and 1234.567 becomes 1234.57; the decimal separator comes
     * from the default locale when the class loads, so under a German locale the same value prints
     * as 1234,57.
     */
    private static final NumberFormat nf = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance());

    /**
     * Accepts any value, including zero or negative, and any currency string including null; the
     * symbol lookup runs here so the getters never repeat it.
     */
    public ItemPrice(double value, String currency) {
        this.value = value;
        this.currency = currency;
        this.symbol = currencyCodeToSymbol(currency);
    }

    /**
     * Amount and code joined by one space, e.g. value 12.3 with EUR gives 12.30 EUR; it uses the
     * code, not the symbol, so the text stays distinct where the table gives several currencies
     * the same sign.
     */
    public String format() {
        return nf.format(value) + " " + currency;
    }

    /**
     * Same two-decimal rendering as format but without the currency, for callers that place the
     * code or symbol themselves.
     */
    public String formatValue() {
        return nf.format(value);
    }

    /**
     * The currency field may be null, so it is passed to Util.ifNull together with an empty string
     * rather than returned directly.
     */
    public String getCurrencyCode() {
        return Util.ifNull(currency, "");
    }

    /**
     * symbol is null only when currency was null; an unlisted code yields the non-empty ??, so
     * callers can still tell an unknown code from a missing one.
     */
    public String getCurrencySymbol() {
        return Util.ifNull(symbol, "");
    }

    /**
     * Maps a code to a display symbol with an exact, case-sensitive string switch: USD gives $,
     * but usd falls through to ??. A null argument returns null before the switch, because
     * switching on a null String throws a NullPointerException. The mapping is many-to-one, so a
     * symbol cannot be turned back into a code.
     */
    public static String currencyCodeToSymbol(String currency) {
        if (currency == null) {
            return null;
        }

        switch (currency) {
            // Many dollar-based codes, such as USD, AUD, CAD, NZD and MXN, share the bare $ sign;
            // only a few, such as SGD, TWD or BZD, get a prefixed form.
            case "USD":
                return "$";
            case "AUD":
                return "$";
            case "CAD":
                return "$";
            case "EUR":
                return "€";
            case "GBP":
                return "£";
            case "BHD":
                return ".د.ب";
            // BTC, XBT, LTC and ETH are not ISO 4217 currency codes but are matched the same way
            // as the ISO ones.
            case "BTC":
                return "₿";
            case "XBT":
                return "Ƀ";
            // Where the table has no separate sign, the code text itself is returned, as for CHF,
            // MAD, BOV, CHE, CHW, CLF, COU, MXV, UYI, UYW and XUA, so the symbol equals
            // getCurrencyCode for these.
            case "CHF":
                return "CHF";
            case "CNY":
                return "¥";
            case "CZK":
                return "Kč";
            case "DKK":
                // The kr sign is shared by DKK, ISK, NOK, SEK and EEK.
                return "kr";
            case "HRK":
                return "kn";
            case "HUF":
                return "Ft";
            case "ILS":
                return "₪";
            case "INR":
                return "₹";
            case "ISK":
                return "kr";
            case "JPY":
                return "¥";
            case "KHR":
                return "៛";
            case "KWD":
                return "KD";
            case "KZT":
                return "₸";
            case "LAK":
                return "₭";
            case "LTC":
                return "Ł";
            case "MYR":
                return "RM";
            case "NOK":
                return "kr";
            case "NPR":
                return "₨";
            case "NZD":
                return "$";
            // The same sign is returned for OMR, QAR, SAR, YER and IRR.
            case "OMR":
                return "﷼";
            case "PLN":
                return "zł";
            case "QAR":
                return "﷼";
            case "RON":
                return "lei";
            case "RSD":
                return "Дин.";
            case "RUB":
                return "₽";
            case "SAR":
                return "﷼";
            case "SEK":
                return "kr";
            case "SGD":
                return "S$";
            case "THB":
                return "฿";
            case "TRY":
                return "₺";
            case "TWD":
                return "NT$";
            case "UAH":
                return "₴";
            case "UZS":
                return "лв";
            case "VND":
                return "₫";
            case "XAF":
                return "FCFA";
            case "XCD":
                return "$";
            case "XOF":
                return "CFA";
            case "XPF":
                return "₣";
            case "ZAR":
                return "R";
            case "ETH":
                return "Ξ";
            case "ARS":
                return "$";
            case "BOB":
                return "$b";
            case "CLP":
                return "$";
            case "COP":
                return "$";
            case "CRC":
                return "₡";
            case "DOP":
                return "RD$";
            case "GTQ":
                return "Q";
            case "KPW":
                return "₩";
            case "KRW":
                return "₩";
            case "MNT":
                return "₮";
            case "PAB":
                return "B/.";
            case "PEN":
                return "S/.";
            case "UYU":
                return "$U";
            case "MXN":
                return "$";
            case "MZN":
                return "MT";
            case "PYG":
                return "Gs";
            case "CUP":
                return "₱";
            case "MAD":
                return "MAD";
            case "AED":
                return "د.إ";
            case "AOA":
                return "Kz";
            case "DZD":
                return "دج";
            case "EGP":
                return "£";
            case "GHC":
                return "₵";
            case "LBP":
                return "£";
            case "LSL":
                return "M";
            case "LYD":
                return "LD";
            case "MRO":
                return "UM";
            case "NAD":
                return "$";
            case "SDG":
                return "ج.س.";
            case "SYP":
                return "£";
            case "TND":
                return "د.ت";
            case "TZS":
                return "TSh";
            case "UGX":
                return "USh";
            case "YER":
                return "﷼";
            case "STD":
                return "Db";
            case "BOV":
                return "BOV";
            case "BRL":
                return "R$";
            case "IQD":
                return "ع.د";
            case "JOD":
                return "JD";
            case "AFN":
                return "؋";
            case "ALL":
                return "L";
            case "AMD":
                return "֏";
            case "ANG":
                return "ƒ";
            case "AWG":
                return "ƒ";
            case "AZN":
                return "₼";
            case "BAM":
                return "KM";
            case "BBD":
                return "$";
            case "BDT":
                return "৳";
            case "BGN":
                return "лв";
            case "BIF":
                return "FBu";
            case "BMD":
                return "$";
            case "BND":
                return "$";
            case "BSD":
                return "$";
            case "BTN":
                return "Nu.";
            case "BWP":
                return "P";
            case "BYN":
                return "Br";
            case "BYR":
                return "Br";
            case "BZD":
                return "BZ$";
            case "CDF":
                return "FC";
            case "CHE":
                return "CHE";
            case "CHW":
                return "CHW";
            case "CLF":
                return "CLF";
            case "COU":
                return "COU";
            case "CUC":
                return "$";
            case "CVE":
                return "$";
            case "DJF":
                return "Fdj";
            case "EEK":
                return "kr";
            case "ERN":
                return "Nfk";
            case "ETB":
                return "Br";
            case "FJD":
                return "$";
            case "FKP":
                return "£";
            case "GEL":
                return "₾";
            case "GGP":
                return "£";
            case "GHS":
                return "GH₵";
            case "GIP":
                return "£";
            case "GMD":
                return "D";
            case "GNF":
                return "FG";
            case "GYD":
                return "$";
            case "HKD":
                return "$";
            case "HNL":
                return "L";
            case "HTG":
                return "G";
            case "IDR":
                return "Rp";
            case "IMP":
                return "£";
            case "IRR":
                return "﷼";
            case "JEP":
                return "£";
            case "JMD":
                return "J$";
            case "KES":
                return "KSh";
            case "KGS":
                return "лв";
            case "KMF":
                return "CF";
            case "KYD":
                return "$";
            case "LKR":
                return "₨";
            case "LRD":
                return "$";
            case "LTL":
                return "Lt";
            case "LVL":
                return "Ls";
            case "MDL":
                return "lei";
            case "MGA":
                return "Ar";
            case "MKD":
                return "ден";
            case "MMK":
                return "K";
            case "MOP":
                return "MOP$";
            case "MRU":
                return "UM";
            case "MUR":
                return "₨";
            case "MVR":
                return "Rf";
            case "MWK":
                return "MK";
            case "MXV":
                return "MXV";
            case "NGN":
                return "₦";
            case "NIO":
                return "C$";
            case "PGK":
                return "K";
            case "PHP":
                return "₱";
            case "PKR":
                return "₨";
            // RMB returns a full-width yen sign, a different character from the one CNY and JPY
            // return, so comparing these symbols as strings does not match.
            case "RMB":
                return "￥";
            case "RWF":
                return "R₣";
            case "SBD":
                return "$";
            case "SCR":
                return "₨";
            case "SHP":
                return "£";
            case "SLL":
                return "Le";
            case "SOS":
                return "S";
            case "SRD":
                return "$";
            case "SSP":
                return "£";
            case "STN":
                return "Db";
            case "SVC":
                return "$";
            case "SZL":
                return "E";
            case "TJS":
                return "SM";
            case "TMT":
                return "T";
            case "TOP":
                return "T$";
            case "TRL":
                return "₤";
            case "TTD":
                return "TT$";
            case "TVD":
                return "$";
            case "UYI":
                return "UYI";
            case "UYW":
                return "UYW";
            case "VEF":
                return "Bs";
            case "VES":
                return "Bs.S";
            case "VUV":
                return "VT";
            case "WST":
                return "WS$";
            case "XSU":
                return "Sucre";
            case "XUA":
                return "XUA";
            case "ZMW":
                return "ZK";
            case "ZWD":
                return "Z$";
            case "ZWL":
                return "$";
        }

        // Reached for every code not listed, including lower-case spellings of listed ones;
        // returning ?? rather than null keeps null reserved for a null input.
        return "??";
    }

    /**
     * Returns the stored amount without the two-decimal rounding applied by format and
     * formatValue, e.g. 1.239 rather than 1.24.
     */
    public double getValue() {
        return value;
    }
}
