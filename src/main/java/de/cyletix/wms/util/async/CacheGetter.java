/*
 * Returns a cached value, or null when there is none; it may throw C.
 */
package de.cyletix.wms.util.async;

@FunctionalInterface
public interface CacheGetter<T, C extends Exception> {
	T get() throws C;
}
