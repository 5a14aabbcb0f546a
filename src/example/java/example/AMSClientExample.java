/*
 * Builds the nested PuObject settings that AMSClient reads (ZooKeeper, two ZeroMQ producers, a
 * Hazelcast client file and an asset listener over RabbitMQ), then opens one client in
 * try-with-resources and runs each kind of request against a single fresh account. Every send
 * returns a future, and each one is joined with get() before the next request is built, so the
 * change, set, fetches, sums and log fetch each see the results of the requests before them. The
 * update callback is registered before the first request, so updates caused by the change and set
 * can reach it while the main thread keeps sending.
 */
package example;

import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuObject;
import com.nhb.common.utils.UUIDUtils;

import gaia.ams.v5.api.AMSClient;
import gaia.ams.v5.api.message.AMSMessageResponse;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.FetchAssetMessage;
import gaia.ams.v5.api.message.req.FetchLogAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.FetchLogAssetMessageResponse;
import gaia.ams.v5.utils.AmsConsts;
import gaia.ams.v5.vo.AssetVO;

import java.util.List;
import java.util.UUID;

/**
 * Creates two assets of two types for a new account, changes and sets them, fetches them, sums
 * them, reads their logs, and prints every answer and every asset update it hears.
 */
public class AMSClientExample {

	/**
	 * Asset type codes; the same two values go into the listener's type list and into every
	 * request below.
	 */
	private static final int GOLD = 1;
	private static final int GEM = 2;

	public static void main(String[] args) throws Exception {
		// rootPath has to be the same path the server registers its leader data under, or the
		// client never finds an endpoint.
		PuObject zookeeper = new PuObject();
		zookeeper.set("endpoint", "127.0.0.1:2181");
		zookeeper.set("rootPath", "/ams");

		// No senderEndpoint: the leader data in ZooKeeper gives it.
		PuObject zmqProducer = new PuObject();

		// Unlike zmqProducer, the log producer is given a fixed sender endpoint here.
		PuObject logZmqProducer = new PuObject();
		logZmqProducer.set("senderEndpoint", "tcp://127.0.0.1:5556");

		// RabbitMQ connection that the asset listener uses to receive update events published on
		// the AmsConsts topic exchange.
		PuObject rabbitmqConfig = new PuObject();
		rabbitmqConfig.set("endpoint", "127.0.0.1:5672");
		rabbitmqConfig.set("exchangeName", AmsConsts.ASSET_UPDATE_TOPIC);
		rabbitmqConfig.set("username", "guest");
		rabbitmqConfig.set("password", "guest");

		// Only updates for the asset types listed here are handed to the callbacks; an empty list
		// hears nothing.
		PuArrayList types = new PuArrayList();
		types.addFrom(GOLD, GEM);
		PuObject assetListener = new PuObject();
		assetListener.set("enable", true);
		assetListener.set("types", types);
		assetListener.set("rabbitmqConfig", rabbitmqConfig);

		PuObject config = new PuObject();
		config.set("zookeeper", zookeeper);
		config.set("zmqProducer", zmqProducer);
		config.set("logZmqProducer", logZmqProducer);
		config.set("hazelcastConfigFile", "conf/hazelcast-client.xml");
		config.set("assetListener", assetListener);

		// Closing the client on leaving the block also shuts down its listener executor.
		try (AMSClient client = new AMSClient(config)) {
			client.addAssetUpdateCallback(info -> System.out.println("heard: " + info));
			// A random UUID as bytes gives a new account on every run.
			byte[] accountId = UUIDUtils.uuidToBytes(UUID.randomUUID());

			CreateAssetMessage create = new CreateAssetMessage();
			create.getTobeCreatedAssets().add(new AssetVO(accountId, GOLD, 100));
			create.getTobeCreatedAssets().add(new AssetVO(accountId, GEM, 50));
			// get() blocks until the answer arrives, so both assets exist before the change below
			// touches them.
			print("create", client.send(create).get());

			ChangeAssetMessage change = new ChangeAssetMessage();
			// Fills in a generated transaction id; the response carries the same id back.
			change.autoTransactionId();
			change.setDescription("daily bonus");
			// Values are deltas added to the balance, so GOLD goes from 100 to 125 and GEM from 50
			// to 40.
			change.getChangedAssets().put(new AssetVO(accountId, GOLD), 25L);
			change.getChangedAssets().put(new AssetVO(accountId, GEM), -10L);
			print("change", client.send(change).get());

			SetAssetMessage set = new SetAssetMessage();
			set.autoTransactionId();
			set.setDescription("correction");
			// A set replaces the balance instead of adding to it: GEM becomes 80 whatever it held
			// before.
			set.getChangedAssets().put(new AssetVO(accountId, GEM), 80L);
			print("set", client.send(set).get());

			FetchAssetMessage byTypes = new FetchAssetMessage();
			byTypes.setAccountId(accountId);
			byTypes.getAssetTypes().addAll(List.of(GOLD, GEM));
			print("fetch by account and types", client.send(byTypes).get());

			// Asset ids are derived from an account id plus a type, so this fetch needs no
			// separate account id.
			FetchAssetMessage byIds = new FetchAssetMessage();
			byIds.getAssetIds().add(new AssetVO(accountId, GOLD).getAssetId());
			byIds.getAssetIds().add(new AssetVO(accountId, GEM).getAssetId());
			print("fetch by asset ids", client.send(byIds).get());

			// The sum covers these types over every account on the server, not only the account
			// made above.
			GetSumAssetMessage sum = new GetSumAssetMessage();
			sum.getTypes().addAll(List.of(GOLD, GEM));
			print("sum", client.send(sum).get());

			GetSumAssetNoCacheMessage sumNoCache = new GetSumAssetNoCacheMessage();
			sumNoCache.getTypes().addAll(List.of(GOLD, GEM));
			print("sum without cache", client.send(sumNoCache).get());

			FetchLogAssetMessage fetchLogs = new FetchLogAssetMessage();
			fetchLogs.getAssetIds().add(new AssetVO(accountId, GOLD).getAssetId());
			fetchLogs.getAssetIds().add(new AssetVO(accountId, GEM).getAssetId());
			// The future yields the base response type; the cast is needed to reach the log list.
			FetchLogAssetMessageResponse logs = (FetchLogAssetMessageResponse) client.send(fetchLogs).get();
			System.out.println("logs: " + logs.getStatus());
			logs.getLogs().forEach(log -> System.out.println("  " + log.toPuObjectSimple()));

			// The updates come over RabbitMQ on their own time.
			Thread.sleep(1000);
		}
	}

	/**
	 * toPuElement holds the status and the response's fields.
	 */
	private static void print(String job, AMSMessageResponse response) {
		System.out.println(job + ": " + response.toPuElement());
	}
}
