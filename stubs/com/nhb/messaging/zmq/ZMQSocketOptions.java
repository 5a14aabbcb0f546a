// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.zmq;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ZMQSocketOptions {

	private final long hwm;
	private final long sndHWM;
	private final long rcvHWM;
}
