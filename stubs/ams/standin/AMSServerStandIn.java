// Stand-in for the AMS server, which nobody serves: a small working replacement that answers the
// AMS client's requests, for runs and tests on this machine. It is not the real server.
package ams.standin;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.nhb.common.Loggable;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.PuValue;
import com.nhb.common.data.msgpkg.PuElementTemplate;
import com.nhb.common.vo.ByteArray;
import com.nhb.common.vo.HostAndPort;
import com.nhb.common.vo.UserNameAndPassword;
import com.nhb.messaging.rabbit.connection.RabbitMQConnectionPool;
import com.rabbitmq.client.Channel;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.FetchLogAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchLogAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.utils.AmsConsts;
import gaia.ams.v5.vo.AssetUpdateInfo;
import gaia.ams.v5.vo.AssetVO;
import gaia.ams.v5.vo.AssetVOFactory;
import gaia.ams.v5.vo.LogVO;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * Answers on a main ZeroMQ endpoint (create, change, set, sums, ping) and a log endpoint (fetch
 * logs), keeps the assets in a Hazelcast member's map, publishes asset updates to a RabbitMQ fanout
 * exchange, and stands as a leader candidate in ZooKeeper. Settings are system properties:
 * ams.zookeeper, ams.rootPath, ams.endpoint, ams.logEndpoint, ams.hazelcastPort, ams.rabbitmq,
 * ams.rabbitmq.username, ams.rabbitmq.password, ams.exchange.
 */
public class AMSServerStandIn implements Closeable, Loggable {

	private final Properties settings;
	private final List<LogVO> logs = new ArrayList<>();
	private final Map<ByteArray, Long> versions = new HashMap<>();

	private HazelcastInstance hazelcast;
	private IMap<byte[], AssetVO> assets;
	private RabbitMQConnectionPool rabbitPool;
	private Channel rabbitChannel;
	private ZContext zmqContext;
	private final List<Thread> workers = new ArrayList<>();
	private volatile boolean running;
	private ZooKeeper zooKeeper;

	public AMSServerStandIn(Properties settings) {
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		AMSServerStandIn server = new AMSServerStandIn(System.getProperties());
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		server.start();
	}

	private String setting(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	public void start() throws Exception {
		this.hazelcast = Hazelcast.newHazelcastInstance(hazelcastConfig());
		this.assets = hazelcast.getMap(AmsConsts.HAZELCAST_ASSET_VALUES_MAP);

		UserNameAndPassword credential = new UserNameAndPassword();
		credential.setUserName(setting("ams.rabbitmq.username", "guest"));
		credential.setPassword(setting("ams.rabbitmq.password", "guest"));
		this.rabbitPool = new RabbitMQConnectionPool();
		rabbitPool.addEndpoints(HostAndPort.fromString(setting("ams.rabbitmq", "127.0.0.1:5672")));
		rabbitPool.setCredential(credential);
		rabbitPool.init();
		this.rabbitChannel = rabbitPool.getConnection().createChannel();
		rabbitChannel.exchangeDeclare(exchange(), "fanout");

		this.zmqContext = new ZContext();
		ZMQ.Socket main = zmqContext.createSocket(SocketType.ROUTER);
		main.bind(endpoint());
		ZMQ.Socket log = zmqContext.createSocket(SocketType.ROUTER);
		log.bind(setting("ams.logEndpoint", "tcp://127.0.0.1:5556"));
		this.running = true;
		workers.add(new Thread(() -> serve(main, false), "[AMSServerStandIn] main"));
		workers.add(new Thread(() -> serve(log, true), "[AMSServerStandIn] log"));
		workers.forEach(Thread::start);

		announce();
		getLogger().info("AMS server stand-in answers on {}", endpoint());
	}

	public String endpoint() {
		return setting("ams.endpoint", "tcp://127.0.0.1:5555");
	}

	private String exchange() {
		return setting("ams.exchange", AmsConsts.ASSET_UPDATE_TOPIC);
	}

	private Config hazelcastConfig() {
		Config config = new Config();
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.socket.bind.any", "false");
		config.setProperty("hazelcast.logging.type", "slf4j");
		config.getSerializationConfig().addDataSerializableFactory(AssetVOFactory.FACTORY_ID, new AssetVOFactory());
		NetworkConfig network = config.getNetworkConfig();
		network.setPort(Integer.parseInt(setting("ams.hazelcastPort", "5701")));
		network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		JoinConfig join = network.getJoin();
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
		return config;
	}

	/**
	 * Stands as a candidate: an ephemeral sequential child of the root path whose data, the leader
	 * data, names the main endpoint and the Hazelcast member.
	 */
	private void announce() throws Exception {
		CountDownLatch connected = new CountDownLatch(1);
		this.zooKeeper = new ZooKeeper(setting("ams.zookeeper", "127.0.0.1:2181"), 10_000, event -> {
			if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
				connected.countDown();
			}
		});
		if (!connected.await(30, TimeUnit.SECONDS)) {
			throw new IOException("ZooKeeper does not answer");
		}
		String rootPath = setting("ams.rootPath", "/ams");
		String path = "";
		for (String part : rootPath.substring(1).split("/")) {
			path += "/" + part;
			try {
				zooKeeper.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} catch (KeeperException.NodeExistsException e) {
				// made by another candidate
			}
		}
		PuObject leaderData = new PuObject();
		leaderData.set("endpoint", endpoint());
		leaderData.set("hazelcastId", hazelcast.getCluster().getLocalMember().getUuid());
		zooKeeper.create(rootPath + "/candidate-", PuElementTemplate.getInstance().write(leaderData),
				ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
	}

	/**
	 * Withdraws from ZooKeeper first, so that clients stop sending, then closes the rest.
	 */
	@Override
	public void close() {
		try {
			if (zooKeeper != null) {
				zooKeeper.close();
			}
			this.running = false;
			for (Thread worker : workers) {
				worker.join();
			}
			if (zmqContext != null) {
				zmqContext.close();
			}
			if (rabbitPool != null) {
				rabbitPool.close();
			}
		} catch (Exception e) {
			getLogger().error("error when stopping the AMS server stand-in", e);
		}
		if (hazelcast != null) {
			hazelcast.shutdown();
		}
	}

	private void serve(ZMQ.Socket socket, boolean isLog) {
		socket.setReceiveTimeOut(100);
		while (running) {
			ZMsg msg = ZMsg.recvMsg(socket);
			if (msg != null) {
				answer(socket, msg, isLog);
			}
		}
	}

	/**
	 * A request comes as [client identity][request id][payload]; the answer goes back with the same
	 * identity and id. One request is handled at a time.
	 */
	private synchronized void answer(ZMQ.Socket socket, ZMsg msg, boolean isLog) {
		try {
			PuElement request = PuElementTemplate.getInstance().read(msg.removeLast().getData());
			AMSBaseMessageResponse response = isLog ? fetchLogs((PuArray) request) : handle(request);
			msg.add(PuElementTemplate.getInstance().write(AMSSerializableFactory.getInstance().serialize(response)));
			msg.send(socket);
		} catch (Exception e) {
			getLogger().error("Cannot answer a request", e);
			msg.destroy();
		}
	}

	private AMSBaseMessageResponse handle(PuElement request) throws IOException {
		if (request instanceof PuValue) {
			// the bare "ping"
			return new AMSBaseMessageResponse(Status.OK);
		}
		Object message = AMSSerializableFactory.getInstance().deserialize((PuArray) request);
		if (message instanceof CreateAssetMessage) {
			CreateAssetMessageResponse response = new CreateAssetMessageResponse();
			for (AssetVO asset : ((CreateAssetMessage) message).getTobeCreatedAssets()) {
				if (assets.putIfAbsent(asset.getAssetId(), asset) == null) {
					response.getCreateAssetResults().add(asset);
				}
			}
			response.setStatus(Status.OK);
			return response;
		}
		if (message instanceof ChangeAssetMessage) {
			ChangeAssetMessage change = (ChangeAssetMessage) message;
			List<AssetVO> changed = apply(change.getTransactionId(), change.getDescription(), change.getReason(),
					change.getChangedAssets(), false);
			if (changed == null) {
				return new AMSBaseMessageResponse(Status.ASSET_DOES_NOT_EXIST);
			}
			ChangeAssetMessageResponse response = new ChangeAssetMessageResponse();
			response.setTransactionId(change.getTransactionId());
			response.getChangedAssets().addAll(changed);
			response.setStatus(Status.OK);
			return response;
		}
		if (message instanceof SetAssetMessage) {
			SetAssetMessage set = (SetAssetMessage) message;
			List<AssetVO> changed = apply(set.getTransactionId(), set.getDescription(), set.getReason(),
					set.getChangedAssets(), true);
			if (changed == null) {
				return new AMSBaseMessageResponse(Status.ASSET_DOES_NOT_EXIST);
			}
			SetAssetMessageResponse response = new SetAssetMessageResponse();
			response.setTransactionId(set.getTransactionId());
			response.getChangedAssets().addAll(changed);
			response.setStatus(Status.OK);
			return response;
		}
		if (message instanceof GetSumAssetMessage) {
			GetSumAssetMessageResponse response = new GetSumAssetMessageResponse();
			response.setSumByType(sumByType(((GetSumAssetMessage) message).getTypes()));
			response.setSum(response.getSumByType().values().stream().mapToLong(Long::longValue).sum());
			response.setStatus(Status.OK);
			return response;
		}
		if (message instanceof GetSumAssetNoCacheMessage) {
			GetSumAssetNoCacheMessageResponse response = new GetSumAssetNoCacheMessageResponse();
			response.setSumByType(sumByType(((GetSumAssetNoCacheMessage) message).getTypes()));
			response.setSum(response.getSumByType().values().stream().mapToLong(Long::longValue).sum());
			response.setStatus(Status.OK);
			return response;
		}
		throw new IllegalArgumentException("Unknown request: " + message);
	}

	/**
	 * Adds each amount to its asset's balance, or sets the balance to it; logs and publishes each
	 * change. Null, and nothing changed, when one of the assets does not exist.
	 */
	private List<AssetVO> apply(byte[] transactionId, String description, int reason, Map<AssetVO, Long> amounts,
			boolean set) throws IOException {
		Map<AssetVO, Long> found = new LinkedHashMap<>();
		for (Map.Entry<AssetVO, Long> entry : amounts.entrySet()) {
			AssetVO asset = assets.get(entry.getKey().getAssetId());
			if (asset == null) {
				return null;
			}
			found.put(asset, entry.getValue());
		}
		List<AssetUpdateInfo> infos = new ArrayList<>();
		for (Map.Entry<AssetVO, Long> entry : found.entrySet()) {
			AssetVO asset = entry.getKey();
			long opening = asset.getBalance();
			long closing = set ? entry.getValue() : opening + entry.getValue();
			asset.setBalance(closing);
			assets.put(asset.getAssetId(), asset);

			LogVO log = new LogVO();
			log.autoId();
			log.autoTimestamp();
			log.setAssetId(asset.getAssetId());
			log.setTransactionId(transactionId);
			log.setDescription(description);
			log.setReason(reason);
			log.setOpeningBalance(opening);
			log.setClosingBalance(closing);
			log.setIncrement(closing - opening);
			logs.add(log);

			AssetUpdateInfo info = new AssetUpdateInfo();
			info.setAssetId(asset.getAssetId());
			info.setBalance(closing);
			info.setDelta(closing - opening);
			info.setReason(reason);
			info.setVersion(versions.merge(ByteArray.newInstance(asset.getAssetId()), 1L, Long::sum));
			infos.add(info);
		}
		AssetUpdateMessage update = new AssetUpdateMessage(infos);
		rabbitChannel.basicPublish(exchange(), "", null,
				PuElementTemplate.getInstance().write(AMSSerializableFactory.getInstance().serialize(update)));
		return new ArrayList<>(found.keySet());
	}

	private Map<Integer, Long> sumByType(Collection<Integer> types) {
		Map<Integer, Long> sums = new HashMap<>();
		for (AssetVO asset : assets.values()) {
			if (types.contains(asset.getAssetType())) {
				sums.merge(asset.getAssetType(), asset.getBalance(), Long::sum);
			}
		}
		return sums;
	}

	/**
	 * The logs of the given assets and transaction, between from and to where they are set, in the
	 * order they were written, after skip and up to limit.
	 */
	private FetchLogAssetMessageResponse fetchLogs(PuArray request) {
		FetchLogAssetMessage fetch = new FetchLogAssetMessage();
		fetch.read(request);
		Set<ByteArray> assetIds = fetch.getAssetIds().stream().map(ByteArray::newInstance).collect(Collectors.toSet());
		FetchLogAssetMessageResponse response = new FetchLogAssetMessageResponse();
		response.getLogs().addAll(logs.stream()
				.filter(log -> assetIds.isEmpty() || assetIds.contains(ByteArray.newInstance(log.getAssetId())))
				.filter(log -> fetch.getTransactionId() == null
						|| Arrays.equals(fetch.getTransactionId(), log.getTransactionId()))
				.filter(log -> fetch.getFrom() <= 0 || log.getTimestamp() >= fetch.getFrom())
				.filter(log -> fetch.getTo() <= 0 || log.getTimestamp() <= fetch.getTo())
				.skip(fetch.getSkip()).limit(fetch.getLimit()).collect(Collectors.toList()));
		response.setStatus(Status.OK);
		return response;
	}
}
