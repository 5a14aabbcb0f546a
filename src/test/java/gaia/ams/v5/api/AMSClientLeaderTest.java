/*
 * Checks that the client follows the leader data in ZooKeeper: when the endpoint disappears, send
 * throws SERVER_NOT_READY at once, and when an endpoint comes back, requests are answered again.
 * The endpoint is taken away in two ways: by closing the server, or by rewriting the leader node
 * with data that lacks an endpoint. Both tests share one ZooKeeper and one client. The first test
 * replaces the static server field with a new instance, and stop() closes whichever server is
 * current at the end.
 */
package gaia.ams.v5.api;

import static gaia.ams.v5.api.AMSTestFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ams.standin.AMSServerStandIn;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.msgpkg.PuElementTemplate;

import gaia.ams.v5.api.exception.AmsException;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.statics.Status;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client follows the leader data in ZooKeeper as the server goes and comes.
 */
class AMSClientLeaderTest {

	/**
	 * A port and root path of their own, apart from AMSClientTest's 21810 and /ams-test.
	 */
	private static final int ZK_PORT = 21811;
	private static final String ROOT_PATH = "/ams-leader-test";

	private static ServerCnxnFactory zooKeeper;
	private static AMSServerStandIn server;
	/**
	 * Each startServer call adds 2 and uses this port and the next one: the first server gets
	 * 25562 and 25563, a restarted one 25564 and 25565, so it comes back on a new endpoint.
	 */
	private static int endpointPort = 25560;
	private static AMSClient client;

	@BeforeAll
	static void start() throws Exception {
		zooKeeper = AMSTestFixture.startZooKeeper(ZK_PORT);
		server = startServer();
		client = new AMSClient(AMSTestFixture.clientConfig(ZK_PORT, ROOT_PATH));
	}

	@AfterAll
	static void stop() throws Exception {
		// Shut down in the reverse order of start().
		client.close();
		server.close();
		zooKeeper.shutdown();
	}

	private static AMSServerStandIn startServer() throws Exception {
		endpointPort += 2;
		return AMSTestFixture.startServer(ZK_PORT, ROOT_PATH, "tcp://127.0.0.1:" + endpointPort,
				"tcp://127.0.0.1:" + (endpointPort + 1));
	}

	private static GetSumAssetMessage sum() {
		GetSumAssetMessage sum = new GetSumAssetMessage();
		sum.getTypes().add(1);
		return sum;
	}

	private static void assertAnswered() throws Exception {
		// Bounded at 10 seconds, so a client that never reconnects fails the test instead of
		// hanging.
		assertEquals(Status.OK, client.send(sum()).get(10, TimeUnit.SECONDS).getStatus());
	}

	private static void assertNotReady() {
		// While not ready, send throws AmsException itself rather than returning a failed future,
		// and the exception carries the status.
		assertEquals(Status.SERVER_NOT_READY, assertThrows(AmsException.class, () -> client.send(sum())).getStatus());
	}

	@Test
	void serverGoesAndAnotherComesOnANewEndpoint() throws Exception {
		assertAnswered();

		server.close();
		// await only polls; the client needs a moment to see the ZooKeeper change before a refusal
		// can be expected.
		await(() -> !client.getCanSendMsg().get());
		assertNotReady();

		server = startServer();
		// Waits for both the new endpoint and readiness, so the request below cannot go to the
		// closed server's endpoint.
		await(() -> server.endpoint().equals(client.getCurrentEndpoint()) && client.getCanSendMsg().get());
		assertAnswered();
	}

	@Test
	void endpointGoesFromLeaderDataAndTheSameEndpointComesBack() throws Exception {
		assertAnswered();
		try (ZooKeeper zk = new ZooKeeper("127.0.0.1:" + ZK_PORT, 10_000, event -> {
		})) {
			await(() -> zk.getState().isConnected());
			// The leader node is the child with the smallest name under the root path.
			String leader = ROOT_PATH + "/" + Collections.min(zk.getChildren(ROOT_PATH, false));
			// The original bytes are kept so the same endpoint can be put back later.
			byte[] leaderData = zk.getData(leader, false, null);

			PuObject withoutEndpoint = new PuObject();
			withoutEndpoint.set("hazelcastId", "member");
			// Version -1 overwrites whatever version the node holds; the new data has a
			// hazelcastId but no endpoint.
			zk.setData(leader, PuElementTemplate.getInstance().write(withoutEndpoint), -1);
			await(() -> !client.getCanSendMsg().get());
			assertNotReady();

			// Putting back the same bytes restores the same endpoint, so only readiness is awaited
			// here.
			zk.setData(leader, leaderData, -1);
			await(() -> client.getCanSendMsg().get());
			assertAnswered();
		}
	}
}
