/*
 * Runs a task on the main looper and publishes its poster's stack in a static field, so Async
 * calls made inside can chain that origin. An Exception gets that stack appended and is rethrown,
 * and the field is reset afterwards.
 */
package de.cyletix.wms.util.async;

class MainLoopRunnable implements Runnable {
	static StackTraceElement[] mainLoopPosterStack = new StackTraceElement[0];

	private final Runnable runnable;
	private final StackTraceElement[] starterStack;

	MainLoopRunnable(Runnable runnable, StackTraceElement[] starterStack) {
		this.runnable = runnable;
		this.starterStack = starterStack;
	}

	@Override
	public void run() {
		mainLoopPosterStack = starterStack;
		try {
			runnable.run();
		} catch (Exception e) {
			Async.appendStackTrace(e, starterStack);
			throw e;
		}
		finally {
			mainLoopPosterStack = new StackTraceElement[0];
		}
	}
}
