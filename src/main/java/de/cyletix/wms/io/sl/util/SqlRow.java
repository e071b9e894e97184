/*
 * Holds one query row as column name to value. The numeric getters pass the value through
 * Util.ifNull with 0 as fallback, and each getter's cast throws ClassCastException on a value of
 * the wrong type.
 */
package de.cyletix.wms.io.sl.util;

import de.cyletix.wms.util.Util;

import java.util.HashMap;

public class SqlRow extends HashMap<String, Object> {

    public int getInt(String key) {
        Number number = Util.ifNull((Number) this.get(key), 0);
        return number.intValue();
    }

    public double getDouble(String key) {
        Number number = Util.ifNull((Number) this.get(key), 0);
        return number.doubleValue();
    }

    public String getString(String key) {
        return (String) this.get(key);
    }
}
