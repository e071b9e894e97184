/*
 * Holds a fixed table of GS1 application identifier codes, each with the minimum and maximum
 * length of the data that follows it, filled once in the static block; GS1.parse reads this table
 * through all() and matches the codes as prefixes.
 */
package de.cyletix.wms.util.gs1;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

class AI {
    /**
     * A LinkedHashMap keeps insertion order, so all() returns codes in the order of the static
     * block, which is the order parse tries them; a repeated code would replace the earlier entry.
     */
    private static final HashMap<String, AI> ais = new LinkedHashMap<>(100);
    static {
        ai("00", 18, 18); // SSCC
        ai("01", 14, 14);
        ai("02", 14, 14);
        ai("10", 1, 20); // LOT oder CHARGE
        ai("11", 6, 6); // Produktionsdatum
        ai("12", 6, 6);
        ai("13", 6, 6);
        ai("15", 6, 6); // Mindesthaltbarkeitsdatum
        ai("17", 6, 6); // Mindesthaltbarkeitsdatum
        ai("20", 2, 2);
        ai("21", 1, 20); // Seriennummer
        ai("22", 1, 20);
        ai("23", 1, 20);
        ai("240", 1, 30);
        ai("241", 1, 30);
        ai("242", 1, 6);
        ai("250", 1, 30);
        ai("251", 1, 30);
        ai("253", 13, 30);
        ai("254", 1, 20);
        ai("255", 13, 25);
        ai("30", 1, 8); // Stückzahl oder Menge
        ai("310", 7, 7); // Gewicht, Kilogramm
        ai("330", 7, 7); // Gewicht, Kilogramm
        ai("37", 1, 8); // Stückzahl oder Menge
        ai("400", 1, 30);
        ai("412", 13, 13);
        ai("90", 1, 30);
        ai("91", 1, 90);
        ai("92", 1, 90);
        ai("93", 1, 90);
        ai("94", 1, 90);
        ai("95", 1, 90);
        ai("96", 1, 90);
        ai("97", 1, 90);
        ai("98", 1, 90);
        ai("99", 1, 90);
    }
	
    public static AI get(String code) {
        return ais.get(code);
    }
	
    public static Collection<AI> all() {
        return ais.values();
    }

    private static void ai(String code, int minLength, int maxLength) {
        ais.put(code, new AI(code, minLength, maxLength));
    }

    AI(String code, int minLength, int maxLength) {
        this.code = code;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }
	
    final String code;
    /**
     * When minLength equals maxLength the field has a fixed length; otherwise it is variable and
     * ends at FNC1 or at maxLength.
     */
    final int minLength;
    final int maxLength;
}
