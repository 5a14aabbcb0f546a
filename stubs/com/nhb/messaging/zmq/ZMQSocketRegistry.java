// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.zmq;

import org.zeromq.ZContext;

import lombok.Getter;

/**
 * Owns the ZeroMQ context that the producers' sockets are made in.
 */
public class ZMQSocketRegistry {

	@Getter
	private final ZContext context;

	public ZMQSocketRegistry(int ioThreads) {
		this.context = new ZContext(ioThreads);
	}

	public void destroy() {
		context.close();
	}
}
