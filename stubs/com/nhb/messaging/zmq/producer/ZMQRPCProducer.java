// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.zmq.producer;

import com.nhb.common.Loggable;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.msgpkg.PuElementTemplate;
import com.nhb.messaging.zmq.ZMQFuture;
import com.nhb.messaging.zmq.ZMQSocketOptions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.zeromq.SocketType;
import org.zeromq.ZMQ;

/**
 * Sends each request as MessagePack over a DEALER socket connected to the send endpoint, framed
 * as [request id][payload]; the server answers with the same id, which completes that request's
 * future. One worker thread owns the socket from start() to stop().
 */
public class ZMQRPCProducer implements Loggable {

	private static final int POLL_MILLIS = 5;

	private ZMQProducerConfig config;
	private final AtomicLong requestIds = new AtomicLong();
	private final Map<Long, ZMQFuture> pending = new ConcurrentHashMap<>();
	private final Queue<byte[][]> outbox = new ConcurrentLinkedQueue<>();
	private volatile boolean running;
	private Thread worker;

	public void init(ZMQProducerConfig config) {
		this.config = config;
	}

	public void start() {
		this.running = true;
		this.worker = new Thread(this::run, "[ZMQRPCProducer] " + config.getSendEndpoint());
		this.worker.start();
	}

	/**
	 * Requests published before start() wait in the outbox.
	 */
	public ZMQFuture publish(PuElement data) throws IOException {
		long id = requestIds.incrementAndGet();
		ZMQFuture future = new ZMQFuture();
		pending.put(id, future);
		outbox.add(new byte[][] { ByteBuffer.allocate(Long.BYTES).putLong(id).array(),
				PuElementTemplate.getInstance().write(data) });
		return future;
	}

	/**
	 * Ends the worker; requests still unanswered complete with null.
	 */
	public void stop() throws InterruptedException {
		this.running = false;
		if (worker != null) {
			worker.join();
			worker = null;
		}
		pending.values().forEach(future -> future.setAndDone(null));
		pending.clear();
	}

	public void close() throws InterruptedException {
		stop();
	}

	private void run() {
		ZMQ.Socket socket = config.getSocketRegistry().getContext().createSocket(SocketType.DEALER);
		try {
			ZMQSocketOptions options = config.getSendSocketOptions();
			if (options != null) {
				socket.setSndHWM((int) options.getSndHWM());
				socket.setRcvHWM((int) options.getRcvHWM());
			}
			socket.setLinger(0);
			socket.setReceiveTimeOut(POLL_MILLIS);
			socket.connect(config.getSendEndpoint());
			while (running) {
				for (byte[][] request; (request = outbox.poll()) != null;) {
					socket.sendMore(request[0]);
					socket.send(request[1]);
				}
				byte[] id = socket.recv();
				if (id != null) {
					complete(ByteBuffer.wrap(id).getLong(), socket.recv(0));
				}
				long now = System.nanoTime();
				for (Map.Entry<Long, ZMQFuture> entry : pending.entrySet()) {
					if (entry.getValue().isExpired(now) && pending.remove(entry.getKey()) != null) {
						entry.getValue().setAndDone(null);
					}
				}
			}
		} finally {
			config.getSocketRegistry().getContext().destroySocket(socket);
		}
	}

	private void complete(long id, byte[] payload) {
		ZMQFuture future = pending.remove(id);
		if (future == null) {
			return;
		}
		try {
			future.setAndDone(PuElementTemplate.getInstance().read(payload));
		} catch (IOException e) {
			getLogger().error("Cannot read the answer to request {}", id, e);
			future.setAndDone(null);
		}
	}
}
