/*
 * Helpers shared by the AMSClient tests. They start an in-JVM ZooKeeper on a given port, start an
 * AMSServerStandIn that registers under a root path in it, and build the base client config that
 * points at both. await polls a condition for a bounded time.
 */
package gaia.ams.v5.api;

import ams.standin.AMSServerStandIn;
import com.nhb.common.data.PuObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper in this JVM, the AMS server stand-in, and client settings that reach them.
 */
final class AMSTestFixture {

	/**
	 * The log endpoint is shared by the client config and AMSClientTest's server, so both agree on
	 * it.
	 */
	static final String LOG_ENDPOINT = "tcp://127.0.0.1:25556";

	private AMSTestFixture() {
	}

	static ServerCnxnFactory startZooKeeper(int port) throws Exception {
		// A fresh temporary directory holds both the snapshot data and the transaction log.
		File dir = Files.createTempDirectory("zookeeper").toFile();
		// Accepts up to 100 client connections.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
		// A tick time of 2000 ms.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		return factory;
	}

	static AMSServerStandIn startServer(int zkPort, String rootPath, String endpoint, String logEndpoint)
			throws Exception {
		Properties settings = new Properties();
		settings.setProperty("ams.zookeeper", "127.0.0.1:" + zkPort);
		settings.setProperty("ams.rootPath", rootPath);
		settings.setProperty("ams.endpoint", endpoint);
		settings.setProperty("ams.logEndpoint", logEndpoint);
		AMSServerStandIn server = new AMSServerStandIn(settings);
		server.start();
		return server;
	}

	/**
	 * No senderEndpoint: the leader data gives it. The Hazelcast client and the listener are added
	 * by the callers that need them.
	 */
	static PuObject clientConfig(int zkPort, String rootPath) {
		PuObject zookeeper = new PuObject();
		zookeeper.set("endpoint", "127.0.0.1:" + zkPort);
		zookeeper.set("rootPath", rootPath);
		PuObject logZmqProducer = new PuObject();
		logZmqProducer.set("senderEndpoint", LOG_ENDPOINT);
		PuObject config = new PuObject();
		config.set("zookeeper", zookeeper);
		config.set("zmqProducer", new PuObject());
		config.set("logZmqProducer", logZmqProducer);
		return config;
	}

	/**
	 * Polls up to 300 times at 50 ms intervals, about 15 seconds, and returns quietly on timeout;
	 * the assertion that follows is what reports the failure.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}
}
