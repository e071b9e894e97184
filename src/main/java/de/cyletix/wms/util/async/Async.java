/*
 * Runs work on background AsyncThreads and delivers results or exceptions to handlers on the
 * Android main looper. run hands a task to a single-thread executor that overflows into a cached
 * pool. The worker stores itself on its AsyncHandle, and finish records the outcome, posts the
 * matching handler and then posts cleanUp. Each hop records the current stack plus the stack that
 * started the current thread or main-loop task, so an exception carries a trace stitched across
 * thread switches, capped at STACK_SIZE_LIMIT elements.
 */
package de.cyletix.wms.util.async;

import android.os.Handler;
import android.os.Looper;

import androidx.test.espresso.idling.CountingIdlingResource;

import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Async {

	public static final CountingIdlingResource IdlingResource = null;

	private static final Executor executor;
	private static final int STACK_SIZE_LIMIT = 1000;

	static {
		// The overflow pool also creates AsyncThreads, which run relies on when it casts the
		// current thread.
		Executor overflowExecutor = Executors.newCachedThreadPool(AsyncThread::new);

		// Tasks the single core thread cannot take right away are handed over to the cached pool.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new SynchronousQueue<>(), AsyncThread::new, (r, p) -> overflowExecutor.execute(r));
	}

	/**
	 * Records the caller's stack before handing off; the handlers run later on the main looper,
	 * and the returned handle can be awaited or cancelled.
	 */
	public static <T> AsyncHandle<T> run(RunnableWithResult<T, ?> thread, ResultHandler<T> resultHandler, ExceptionHandler exceptionHandler) {
		final StackTraceElement[] starterStack = getFullStack(new Throwable());
		final AsyncHandle<T> handle = new AsyncHandle<>(resultHandler, exceptionHandler);
		executor.execute(() -> run(thread, starterStack, handle));
		return handle;
	}

	private static <T> void run(RunnableWithResult<T, ?> thread, StackTraceElement[] starterStack,
								AsyncHandle<T> handle) {
		final AsyncThread asyncThread = (AsyncThread) Thread.currentThread();
		asyncThread.starterStack = starterStack;
		// Storing the worker thread lets tryCancel interrupt it.
		handle.thread = asyncThread;
		try {
			// Both a result and a thrown Exception pass through finish, so cleanUp is posted in
			// either case.
			finish(handle, thread.run(), null);
		} catch (Exception e) {
			finish(handle, null, e);
		}
	}

	private static <T> void finish(AsyncHandle<T> handle, T result, Exception exception) {
		// tryFinish returns false once the handle was cancelled, so a cancelled task's outcome is
		// dropped and no handler runs.
		if (handle.tryFinish(result, exception)) {
			if (exception == null && handle.resultHandler != null)
				runOnMainLoop(() -> handle.resultHandler.run(result));
			else if (exception != null && handle.exceptionHandler != null) {
				appendStackTrace(exception, handle.thread.starterStack);
				runOnMainLoop(() -> handle.exceptionHandler.run(exception));
			}
		}
		// The handler lambdas read the handle's fields only when they run, so cleanUp has to be
		// posted after them; the main looper runs posts in order.
		runOnMainLoop(handle::cleanUp);
	}

	/**
	 * When the getter (run on the calling thread, allowed to throw C) returns non-null, the
	 * handler is posted with that value and a finished handle is returned without starting a
	 * thread. Otherwise a non-null fetched result is passed to the setter before the handler sees
	 * it; null results are not cached.
	 */
	public static <T, C extends Exception> AsyncHandle<T> run(RunnableWithResult<T, ?> thread, CacheGetter<T, C> cacheGetter, CacheSetter<T> cacheSetter, ResultHandler<T> resultHandler, ExceptionHandler exceptionHandler) throws C {
		if (cacheGetter != null && resultHandler != null) {
			T cachedResult = cacheGetter.get();
			if (cachedResult != null)
				return runOnMainLoop(resultHandler, cachedResult);
		}

		return run(
				thread,
				cacheSetter != null && resultHandler != null ? result -> {
					if (result != null)
						cacheSetter.set(result);
					resultHandler.run(result);
				} : resultHandler,
				exceptionHandler);
	}

	public static <C extends Exception> AsyncHandle<Void> run(RunnableWithoutResult<C> thread, Runnable resultHandler, ExceptionHandler exceptionHandler) {
		// Adapts a void task to the result form with a null result; resultHandler may be null.
		return run(() -> { thread.run(); return null; }, result -> Util.run(resultHandler), exceptionHandler);
	}

	/**
	 * Returns the shared finished handle, so this post cannot be cancelled through it.
	 */
	public static AsyncHandle<Void> runOnMainLoop(Runnable runnable) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final StackTraceElement[] starterStack = getFullStack(new Throwable());
		handler.post(new MainLoopRunnable(runnable, starterStack));
		return AsyncHandle.finishedDummyHandle();
	}

	public static <T> AsyncHandle<T> runOnMainLoop(ResultHandler<T> runnable, T result) {
		Async.runOnMainLoop(() -> runnable.run(result));
		return AsyncHandle.finishedDummyHandle(result);
	}

	/**
	 * When tryCancel on the returned handle succeeds before the delay ends, tryFinish returns
	 * false and the runnable is skipped.
	 */
	public static AsyncHandle<Void> runOnMainLoop(long delayMillis, Runnable runnable) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final StackTraceElement[] starterStack = getFullStack(new Throwable());
		final AsyncHandle<Void> handle = new AsyncHandle<>();
		handler.postDelayed(() -> {
			if (handle.tryFinish(null, null))
				new MainLoopRunnable(runnable, starterStack).run();
		}, delayMillis);

		return handle;
	}

	private static StackTraceElement[] getFullStack(Throwable throwable) {
		return concatStacks(throwable.getStackTrace(), getStarterStack());
	}

	static void appendStackTrace(Exception e, StackTraceElement[] stack) {
		e.setStackTrace(concatStacks(e.getStackTrace(), stack));
	}

	/**
	 * Chooses the origin stack: the AsyncThread's starterStack, the stack of the main-loop post
	 * now running, or empty on any other thread.
	 */
	private static StackTraceElement[] getStarterStack() {
		final Thread thread = Thread.currentThread();
		if (thread instanceof AsyncThread)
			return ((AsyncThread) thread).starterStack;
		else if (Looper.myLooper() == Looper.getMainLooper())
			return MainLoopRunnable.mainLoopPosterStack;
		else
			return new StackTraceElement[0];
	}

	/**
	 * Stacks of 10 and 5 give 16 elements: 10, a stitch marker, 5. For 600 and 600 the sum 1201
	 * exceeds 1000, so the result holds 600, the stitch, 398 of stack2 and a "Truncated" marker.
	 */
	private static StackTraceElement[] concatStacks(StackTraceElement[] stack1, StackTraceElement[] stack2) {
		if (stack1.length == 0)
			return stack2;
		else if (stack2.length == 0 || stack1.length >= STACK_SIZE_LIMIT)
			return stack1;

		final boolean truncated = stack1.length + stack2.length + 1 > STACK_SIZE_LIMIT;
		final int sizeLimit = truncated ? STACK_SIZE_LIMIT : (stack1.length + stack2.length + 1);
		final StackTraceElement[] result = new StackTraceElement[sizeLimit];
		System.arraycopy(stack1, 0, result, 0, stack1.length);
		// With 999 elements in stack1 there is no room for the stitch, so only the truncation
		// marker follows.
		if (stack1.length < STACK_SIZE_LIMIT - 1) {
			result[stack1.length] = fakeStackElement("Stack trace stitch");
			final int n = sizeLimit - stack1.length - 1 - (truncated ? 1 : 0);
			if (n > 0)
				System.arraycopy(stack2, 0, result, stack1.length + 1, n);
		}
		if (truncated)
			result[sizeLimit - 1] = fakeStackElement("Truncated");
		return result;
	}

	/**
	 * Line number -1 and the dashed class name set these markers apart in printed traces.
	 */
	private static StackTraceElement fakeStackElement(String description) {
		return new StackTraceElement("--- " + description, " --- ", "", -1);
	}

}
