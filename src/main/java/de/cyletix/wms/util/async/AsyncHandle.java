/*
 * Holds one async task's outcome and lets callers cancel it or block on it. tryFinish and
 * tryCancel race under a lock, and whichever gets there first decides the outcome. Waiters on the
 * condition wake up in either case. The package-private fields are set by Async and cleared by
 * cleanUp after the handlers have run.
 */
package de.cyletix.wms.util.async;

import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AsyncHandle<T> {

	ExceptionHandler exceptionHandler;
	ResultHandler<T> resultHandler;
	volatile AsyncThread thread;

	/**
	 * A shared handle, already finished with a null result, for calls that leave no work pending.
	 */
	private static final AsyncHandle<Void> FinishedDummyHandle;
	static {
		FinishedDummyHandle = new AsyncHandle<Void>();
		FinishedDummyHandle.finished = true;
	}

	private volatile boolean finished = false;
	private volatile boolean cancelled = false;
	private final Lock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();
	private T result;
	private Exception exception;

	public AsyncHandle() {
	}

	AsyncHandle(ResultHandler<T> resultHandler, ExceptionHandler exceptionHandler) {
		this.resultHandler = resultHandler;
		this.exceptionHandler = exceptionHandler;
	}

	public static <T> AsyncHandle<T> finishedDummyHandle(T result) {
		final AsyncHandle<T> handle = new AsyncHandle<>();
		handle.finished = true;
		handle.result = result;
		return handle;
	}

	/**
	 * The volatile flags give a fast path without locking, and the state is checked again under
	 * the lock; it returns false if cancellation came first, which makes Async skip the handlers.
	 */
	public boolean tryFinish(T result, Exception exception) {
		if (cancelled) return false;
		lock.lock();
		if (finished) throw new IllegalStateException("Cannot finish twice.");
		if (!cancelled) {
			this.result = result;
			this.exception = exception;
			finished = true;
		}
		condition.signalAll();
		lock.unlock();
		return !cancelled;
	}

	/**
	 * Returns true if cancellation took effect, and interrupts the worker so blocking IO or
	 * transferStream can stop; returns false once finished.
	 */
	public boolean tryCancel() {
		if (finished) return false;
		lock.lock();
		if (!finished) {
			cancelled = true;
			if (thread != null) thread.interrupt();
		}
		condition.signalAll();
		lock.unlock();
		return !finished;
	}

	/**
	 * Waits while ignoring interrupts; a cancelled handle returns a null result, and a recorded
	 * exception is thrown as AsyncException.
	 */
	public T awaitResult() throws AsyncException {
		if (finished || cancelled) return getResultOrThrow();
		lock.lock();
		while (!finished && !cancelled) condition.awaitUninterruptibly();
		lock.unlock();
		return getResultOrThrow();
	}

	private T getResultOrThrow() throws AsyncException {
		if (exception != null) throw new AsyncException(exception);
		return result;
	}

	public static AsyncHandle<Void> finishedDummyHandle() {
		return FinishedDummyHandle;
	}

	/**
	 * Drops the thread and handler references once the handlers have run, so they can be
	 * collected.
	 */
	void cleanUp() {
		thread = null;
		resultHandler = null;
		exceptionHandler = null;
	}

	/**
	 * False while running, after a failure, and after a cancellation.
	 */
	public boolean isFinishedWithSuccess() {
		return finished && exception == null;
	}

}
