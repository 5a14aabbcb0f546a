// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.async;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that its producer completes once with setAndDone.
 */
public class BaseRPCFuture<V> implements Future<V> {

	private final CountDownLatch done = new CountDownLatch(1);
	private volatile V value;

	public void setAndDone(V value) {
		this.value = value;
		this.done.countDown();
	}

	@Override
	public boolean isDone() {
		return done.getCount() == 0;
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		done.await();
		return value;
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!done.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return value;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}
}
