/*
 * Receives a computed result to cache; Async calls it only with non-null results.
 */
package de.cyletix.wms.util.async;

@FunctionalInterface
public interface CacheSetter<T> {
	void set(T value);
}
