/*
 * Null-tolerant emptiness checks, joining with a separator, and UTF-8 URL form encoding and
 * decoding.
 */
package de.cyletix.wms.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;

@SuppressWarnings({"readability", "unused"})
public class Str {
    public static boolean empty(String string) {
        // Both null and "" count as empty, but whitespace such as " " does not.
        return null == string || string.isEmpty();
    }

    public static boolean nonempty(String string) {
        return null != string && !string.isEmpty();
    }

    public static String ifEmpty(String optional, String fallback) {
        return empty(optional) ? fallback : optional;
    }

    public static String join(String separator, Collection<String> strings) {
        // The separator goes only between items, so an empty collection gives "" and ["a", "b"]
        // with ", " gives "a, b"; null elements appear as "null".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String string : strings) {
            if (!first)
                result.append(separator);
            result.append(string);
            first = false;
        }
        return result.toString();
    }

    public static <T, C extends java.lang.Exception> String join(String separator, Collection<T> items, Fn.Mapper<T, String, C> mapper) throws C {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (T item : items) {
            if (!first)
                result.append(separator);
            result.append(mapper.apply(item));
            first = false;
        }
        return result.toString();
    }

    public static String urlEncode(String str) {
        try {
            // URLEncoder produces form encoding, e.g. "a b&c" becomes "a+b%26c"; UTF-8 is always
            // available, so the checked exception is only wrapped.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
