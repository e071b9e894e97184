/*
 * Wraps a task's exception so awaitResult callers get the original as its cause.
 */
package de.cyletix.wms.util.async;

public class AsyncException extends Exception {

	AsyncException(Exception e) {
		super(e);
	}

}
