/*
 * A worker thread that also carries the stack of the code that submitted its current task.
 */
package de.cyletix.wms.util.async;

public class AsyncThread extends Thread {

	volatile StackTraceElement[] starterStack;

	AsyncThread(Runnable target) {
		super(target);
		setName("COBI.wms / " + getName());
	}

}
