/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lower-case hex.
 */
package de.cyletix.wms.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers.
 */
public final class Hash {

    /**
     * The MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String string) {
        MessageDigest digest;
        try {
            // Every Java platform must provide MD5, so this failure is rethrown as an unchecked
            // exception and callers declare nothing.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest.digest(string.getBytes(StandardCharsets.UTF_8))) {
            // The %02x pads each byte to two digits and prints a negative byte as its unsigned
            // value: -1 gives "ff" and 10 gives "0a". The 16 digest bytes therefore give the 32
            // characters the builder was sized for.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
