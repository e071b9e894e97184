/*
 * Map whose values expire through VolatileObject; put replaces an entry and restarts its lifetime,
 * and expired entries stay mapped but read as null.
 */
package de.cyletix.wms.io.util;

import java.util.HashMap;
import java.util.Map;

public class VolatileCache<K, V> {

    final Map<K, VolatileObject<V>> cache = new HashMap<>();

    public void put(K key, V value) {
        cache.put(key, new VolatileObject<>(value));
    }

    // returns null for missing or expired entries
    public V get(K key) {
        VolatileObject<V> obj = cache.get(key);
        return (obj == null) ? null : obj.get();
    }
}
