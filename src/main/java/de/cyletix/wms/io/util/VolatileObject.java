/*
 * Holds a value for lifetime milliseconds after construction; get returns it up to exactly 30000
 * ms later and null afterwards.
 */
package de.cyletix.wms.io.util;

public class VolatileObject<T> {

    static final int lifetime = 30 * 1000; // 30 seconds

    private final long creationTime = System.currentTimeMillis();
    private T value;

    public VolatileObject(T value) {
        this.value = value;
    }

    public T get() {
        if (System.currentTimeMillis() - creationTime <= lifetime)
            return value;
        else {
            // Clearing the reference makes expiry permanent, since creationTime never changes.
            value = null;
            return null;
        }
    }
}
