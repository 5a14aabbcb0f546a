// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.zmq.producer;

import com.nhb.messaging.zmq.ZMQSocketOptions;
import com.nhb.messaging.zmq.ZMQSocketRegistry;

import lombok.Getter;
import lombok.Setter;

/**
 * The producer sends to and hears its answers on sendEndpoint; the sizes and receive settings are
 * kept as given.
 */
@Getter
@Setter
public class ZMQProducerConfig {

	private int bufferCapacity;
	private int queueSize;
	private String sendEndpoint;
	private int sendingDoneHandlerSize;
	private int sendWorkerSize;
	private String receiveEndpoint;
	private int receiveWorkerSize;
	private ZMQSocketOptions sendSocketOptions;
	private ZMQSocketRegistry socketRegistry;
}
