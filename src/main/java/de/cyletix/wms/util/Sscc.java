package de.cyletix.wms.util;

/**
 * Builds 18 digits: the serial's first digit, the prefix, the remaining serial digits and a check
 * digit.
 */
public class Sscc {

    /**
     * @param prefix     the manufacturer ID
     * @param identifier the serial identifier
     * @return The SSCC
     */
    public static String generate(String prefix, int identifier) {
        // Prefix and serial together fill 17 digits. A 7-digit prefix, for example, leaves 10
        // serial digits.
        int digits = 17 - prefix.length();

        String id = Integer.toString(identifier);
        if (id.length() > digits) {
            // Too-long identifiers keep only their last digits, and shorter ones are zero-padded
            // on the left.
            id = id.substring(id.length() - digits);
        } else {
            StringBuilder nulls = new StringBuilder();
            while (nulls.length() < digits - id.length()) {
                nulls.append('0');
            }
            id = nulls.append(id).toString();
        }

        String core = "" +
                // first digit of the serial
                id.charAt(0) +
                // manufacturer id
                prefix +
                // rest of the serial
                id.substring(1);

        int sum = 0;
        for (int i = 0; i < 17; ++i) {
            // Weights alternate 3, 1, 3 from the first digit. A sum of 57 gives check digit 3, and
            // a multiple of 10 gives 0.
            sum += ((byte) core.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        int checkDigit = (10 - sum % 10) % 10;

        return core + checkDigit;
    }

}
