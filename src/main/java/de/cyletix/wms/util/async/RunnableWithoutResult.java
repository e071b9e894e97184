/*
 * A background task without a result that may throw the checked exception C.
 */
package de.cyletix.wms.util.async;

@FunctionalInterface
public interface RunnableWithoutResult<C extends Exception> {
	void run() throws C;
}
