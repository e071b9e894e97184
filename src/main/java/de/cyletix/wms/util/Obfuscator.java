/*
 * Reversibly scrambles strings into lowercase hex text. Encoding turns the UTF-8 bytes into hex
 * and takes as key the first up to 32 characters of Hash.md5 of that hex. It then shifts each hex
 * digit by the matching key digit modulo 16 and appends the key. Decoding splits the key off and
 * reverses the shift. The result is accepted only if the key recomputed from it matches; otherwise
 * IllegalArgumentException is thrown.
 */
package de.cyletix.wms.util;

import java.nio.charset.StandardCharsets;

/**
 * Provides simple string obfuscation. <br/>
 * <b>It is not a sufficient replacement for encryption.</b>
 */
public final class Obfuscator {
    public static String obfuscateString(String string) {
        string = stringToHexString(string);
        string = obfuscateHexString(string);
        return string;
    }

    public static String deObfuscateString(String string) {
        string = deObfuscateHexString(string);
        string = stringFromHexString(string);
        return string;
    }

    public static String deObfuscateStringIfNeeded(String string) {
        // Null and empty input are returned unchanged without decoding.
        if (string == null)
            return null;
        if (string.isEmpty())
            return string;
        // Any IllegalArgumentException from decoding, such as a key mismatch or a non-hex
        // character, leaves the input returned as given.
        try {
            string = deObfuscateString(string);
        } catch (IllegalArgumentException e) {
            // Not obfuscated, keep the input as is.
        }
        return string;
    }

    private static String stringToHexString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, negative ones as their unsigned value;
            // e.g. byte -61 becomes "c3".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String stringFromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            String hexByte = hex.substring(i * 2, i * 2 + 2);
            try {
                // Parsing "c3" gives 195, which the byte cast turns back into -61.
                bytes[i] = (byte) Integer.parseInt(hexByte, 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Input is not a valid hex string.");
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static final String hexChars = "0123456789abcdef";

    public static String deObfuscateHexString(String obfuscatedString) {
        if (obfuscatedString == null)
            throw new IllegalArgumentException("Invalid input (null).");

        // The key length is min(32, text length), so inputs longer than 64 characters end in a
        // 32-character key and shorter ones are half key; e.g. 20 characters split 10 and 10, 72
        // split 40 and 32, and exactly 64 split in half, matching a 32-character text.
        int split = obfuscatedString.length() > 64 ? obfuscatedString.length() - 32 : obfuscatedString.length() / 2;
        String encrypted = obfuscatedString.substring(0, split);
        String key = obfuscatedString.substring(split);

        String plain = bellaso(encrypted, key, true);
        String plainKey = Hash.md5(plain).substring(0, Math.min(32, split));
        if (!key.equals(plainKey))
            throw new IllegalArgumentException("Invalid input.");

        return plain;
    }

    private static String obfuscateHexString(String plain) {
        // The key must consist only of characters in hexChars, or bellaso throws.
        String key = Hash.md5(plain).substring(0, Math.min(32, plain.length()));
        String encrypted = bellaso(plain, key, false);
        return encrypted + key;
    }

    private static String bellaso(String plain, String key, boolean invert) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plain.length(); ++i) {
            // Text and key must both be lowercase hex digits; the key repeats cyclically when it
            // is shorter than the text.
            int mod = hexChars.indexOf(plain.charAt(i));
            if (mod == -1)
                throw new IllegalArgumentException("Input contains character not in domain.");

            int mol = hexChars.indexOf(key.charAt(i % key.length()));
            if (mol == -1)
                throw new IllegalArgumentException("Key contains character not in domain.");

            int enc;
            // E.g. text 'a' (10) with key 'c' (12) encodes to (10 + 12) % 16 = 6, giving '6';
            // decoding computes 6 - 12 = -6, plus 16 gives 10, back to 'a'.
            if (invert) {
                enc = mod - mol;
                if (enc < 0)
                    enc += hexChars.length();
            } else {
                enc = (mod + mol) % hexChars.length();
            }
            sb.append(hexChars.charAt(enc));
        }

        return sb.toString();
    }
}
