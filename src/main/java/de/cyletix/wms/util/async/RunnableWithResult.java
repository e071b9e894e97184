/*
 * A background task that returns a value and may throw the checked exception C.
 */
package de.cyletix.wms.util.async;

@FunctionalInterface
public interface RunnableWithResult<T, C extends Exception> {
	T run() throws C;
}
