// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.zmq;

import com.nhb.common.async.BaseRPCFuture;
import com.nhb.common.data.PuElement;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The answer to one request. The first completion wins: the answer, or null once a timeout that was
 * set has passed. The callback runs once, when both it and the answer are there.
 */
public class ZMQFuture extends BaseRPCFuture<PuElement> {

	private Consumer<PuElement> callback;
	private PuElement response;
	private volatile long deadline;

	@Override
	public void setAndDone(PuElement value) {
		Consumer<PuElement> toCall;
		synchronized (this) {
			if (isDone()) {
				return;
			}
			this.response = value;
			super.setAndDone(value);
			toCall = callback;
		}
		if (toCall != null) {
			toCall.accept(value);
		}
	}

	public void setCallback(Consumer<PuElement> callback) {
		synchronized (this) {
			this.callback = callback;
			if (!isDone()) {
				return;
			}
		}
		callback.accept(response);
	}

	public void setTimeout(long timeout, TimeUnit unit) {
		this.deadline = System.nanoTime() + unit.toNanos(timeout);
	}

	public boolean isExpired(long now) {
		return deadline != 0 && now - deadline > 0;
	}
}
