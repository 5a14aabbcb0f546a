/*
 * Client for an asset service. It sends requests over a ZeroMQ RPC producer whose send endpoint
 * follows leader data from ZooKeeper leader election, answers asset fetches from a Hazelcast map,
 * and sends log messages over a second producer. It can also take asset update broadcasts from a
 * RabbitMQ fanout exchange and hand them to an AssetUpdateListener. The constructor builds these
 * parts in a fixed order. After that, the leader callback thread and the sending threads
 * coordinate through the flags canSendMsg, isProducerOnInit and started.
 */
package gaia.ams.v5.api;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.XmlClientConfigBuilder;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.nhb.common.Loggable;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.data.PuValue;
import com.nhb.common.data.exception.InvalidDataException;
import com.nhb.common.data.msgpkg.PuElementTemplate;
import com.nhb.common.vo.HostAndPort;
import com.nhb.common.vo.UserNameAndPassword;
import com.nhb.messaging.MessagingModel;
import com.nhb.messaging.rabbit.RabbitMQConsumer;
import com.nhb.messaging.rabbit.RabbitMQQueueConfig;
import com.nhb.messaging.rabbit.connection.RabbitMQConnectionPool;
import com.nhb.messaging.zmq.ZMQFuture;
import com.nhb.messaging.zmq.ZMQSocketOptions;
import com.nhb.messaging.zmq.ZMQSocketRegistry;
import com.nhb.messaging.zmq.producer.ZMQProducerConfig;
import com.nhb.messaging.zmq.producer.ZMQRPCProducer;
import com.nhb.messaging.zookeeper.LeaderElectionAgent;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import gaia.ams.v5.api.exception.AmsException;
import gaia.ams.v5.api.helper.HzHelper;
import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.api.message.AMSMessageResponse;
import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.FetchAssetMessage;
import gaia.ams.v5.api.message.req.FetchMultiAssetMessage;
import gaia.ams.v5.api.message.resp.FetchAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchMultiAssetMessageResponse;
import gaia.ams.v5.api.statics.ApiType;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.utils.AmsConsts;
import gaia.ams.v5.utils.ApiTypeMapper;
import gaia.ams.v5.vo.AssetVO;
import gaia.ams.v5.vo.AssetVOFactory;
import lombok.Getter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AMSClient implements Loggable, Closeable {

	/**
	 * Ping payload. It goes straight to sendByZmq(PuElement) without the serializable factory, and
	 * any reply that is not a PuArray completes the ping future with null.
	 */
	private static final PuElement PING_DATA = new PuValue("ping");

	/**
	 * Stays null until a send endpoint is known, either from the zmqProducer config or from leader
	 * data. reInitSendProducer replaces it whenever the leader endpoint changes.
	 */
	@Getter
	private ZMQRPCProducer producer;
	@Getter
	private ZMQRPCProducer logProducer;
	@Getter
	private ZMQProducerConfig sendProducerConfig;
	@Getter
	private RabbitMQConsumer assetUpdateConsumer;

	/**
	 * Read again after construction by the asset listener setup.
	 */
	@Getter
	private final PuObject clientConfig;

	@Getter
	private HazelcastInstance hzClient;

	@Getter
	private LeaderElectionAgent leaderElectionAgent;

	@Getter
	private IMap<byte[], AssetVO> assetMap;

	@Getter
	private AssetUpdateListener assetListener;
	@Getter
	private AssetUpdateCallback callback;
	@Getter
	private ExecutorService executor;

	@Getter
	private RabbitMQConnectionPool connectionPool;

	/**
	 * The endpoint the current producer was built for. Leader data is compared with it to decide
	 * whether a rebuild is needed.
	 */
	@Getter
	private volatile String currentEndpoint;
	/**
	 * Set from the leader data's hazelcastId, and only when the producer is rebuilt.
	 */
	@Getter
	private volatile String currentHzId;
	/**
	 * Starts true and is cleared once a producer is built. While it is true,
	 * sendByZmq(AMSBaseMessage) throws IllegalStateException.
	 */
	@Getter
	private AtomicBoolean isProducerOnInit = new AtomicBoolean(true);

	/**
	 * Tells whether start() has been called on the current producer. It is reset on each rebuild
	 * so that the next send starts the new producer.
	 */
	@Getter
	private final AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Same role for the log producer. The log producer is never replaced, so this is reset only
	 * when its start fails.
	 */
	@Getter
	private final AtomicBoolean logStarted = new AtomicBoolean(false);

	/**
	 * Makes sure only one RabbitMQ consumer is ever created, even if initAssetUpdateConsumer runs
	 * more than once.
	 */
	@Getter
	private final AtomicBoolean assetUpdateConsumerSet = new AtomicBoolean(false);

	/**
	 * Milliseconds set on every ZMQ future; 120_000 is two minutes.
	 */
	@Getter
	private long timeout = 120_000L;

	/**
	 * Gate checked by sendByZmq(PuElement). While it is false, every send, ping included, throws
	 * AmsException with SERVER_NOT_READY.
	 */
	@Getter
	private final AtomicBoolean canSendMsg = new AtomicBoolean(false);
	/**
	 * Shared by the main and log producers and destroyed last in close().
	 */
	@Getter
	private final ZMQSocketRegistry zmqSocketRegistry = new ZMQSocketRegistry(1);

	/**
	 * Keeps leader-driven producer rebuilds from running at the same time.
	 */
	@Getter
	private final ReentrantLock initLock = new ReentrantLock();

	/**
	 * The main producer config is built before the leader agent starts because the leader callback
	 * writes into sendProducerConfig. If that callback ran first, setSendEndpoint would hit a null
	 * config. Any exception thrown here aborts construction.
	 */
	public AMSClient(PuObject configData) throws Exception {
		clientConfig = new PuObject();
		clientConfig.addAll(configData);
		initZmqProducer(configData);
		initLeaderElectionAgent(configData);
		initHazelcastClient(configData);
		initLogProducer(configData);
		checkToInitAssetListener();
	}

	/**
	 * An absent assetListener section, or enable missing or false, skips the listener;
	 * initAssetUpdateListener can still be called later.
	 */
	private void checkToInitAssetListener() {
		PuObject config = this.clientConfig.getPuObject("assetListener", null);
		if (config == null) {
			return;
		}
		boolean enable = config.getBoolean("enable", false);
		if (!enable) {
			return;
		}
		initAssetUpdateListener();
	}

	/**
	 * Throws NullPointerException when the assetListener section is missing. A missing or empty
	 * types array returns before any executor or listener is created. The listener is built before
	 * the RabbitMQ part, so callbacks can be registered even when no rabbitmqConfig is given.
	 */
	public void initAssetUpdateListener() {
		PuObject config = this.clientConfig.getPuObject("assetListener", null);
		if (config == null) {
			throw new NullPointerException("Config not found for AssetUpdateListener");
		}
		PuArray arr = config.getPuArray("types", null);

		if (arr == null || arr.isEmpty()) {
			return;
		}
		// Each entry is read as an integer and duplicates collapse, so types [1, 1, 2] become {1,
		// 2}.
		Set<Integer> types = ConcurrentHashMap.newKeySet();
		for (PuValue val : arr) {
			types.add(val.getInteger());
		}
		// Four listener threads named "[AMSClient-listener] thread#0", "#1" and so on; close()
		// shuts them down.
		this.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			int count = 0;

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, String.format("[AMSClient-listener] thread#%d", count++));
			}
		});

		boolean showAssetUpdateLog = config.getBoolean("showLog", false);
		this.assetListener = new AssetUpdateListener(null, types, executor, showAssetUpdateLog);
		PuObject rabbitConfig = config.getPuObject("rabbitmqConfig", null);
		if (rabbitConfig == null) {
			return;
		}
		this.initAssetUpdateConsumer(rabbitConfig);

	}

	/**
	 * When no listener was created, the callback is dropped without notice.
	 */
	public void addAssetUpdateCallback(AssetUpdateCallback callback) {
		if (this.assetListener != null) {
			this.assetListener.registerCallback(callback);
		}
	}

	/**
	 * With no logZmqProducer section, or enable set to false, logProducer stays null and LOG
	 * requests return null. Unlike assetListener, enable defaults to true here.
	 */
	private void initLogProducer(PuObjectRO configData) {
		PuObject configPu = configData.getPuObject("logZmqProducer", null);
		if (configPu == null) {
			return;
		}
		boolean enable = configPu.getBoolean("enable", true);
		if (!enable) {
			return;
		}
		ZMQProducerConfig config = new ZMQProducerConfig();
		config.setBufferCapacity(configPu.getInteger("bufferCapacity", 1024));
		config.setQueueSize(configPu.getInteger("queueSize", 1024));

		config.setSendEndpoint(configPu.getString("senderEndpoint", null));
		config.setSendingDoneHandlerSize(configPu.getInteger("sendingDoneHandlerSize", 1));
		config.setSendWorkerSize(configPu.getInteger("senderWorkerSize", 1));

		config.setReceiveEndpoint(configPu.getString("receiveEndpoint", null));
		config.setReceiveWorkerSize(configPu.getInteger("receiveWorkerSize", 1));

		// The log producer uses a fixed high-water mark of 100_000 for hwm, sndHWM and rcvHWM;
		// unlike the main producer, it is not configurable.
		config.setSendSocketOptions(ZMQSocketOptions.builder().hwm(100_000L).sndHWM(100_000L).rcvHWM(100_000L).build());
		config.setSocketRegistry(zmqSocketRegistry);

		logProducer = new ZMQRPCProducer();
		// Only initialized here; it starts on the first log send.
		logProducer.init(config);
	}

	/**
	 * Without hazelcastConfigFile, a warning with a stack trace is logged and hzClient and
	 * assetMap stay null.
	 */
	private void initHazelcastClient(PuObjectRO configData) throws IOException {
		String configFile = configData.getString("hazelcastConfigFile", null);
		if (configFile == null) {
			getLogger().warn("No config found for hazelcast", new Exception());
			return;
		}

		final ClientConfig hzConfig = new XmlClientConfigBuilder(new File(configFile)).build();
		// AssetVOFactory is registered under its factory id so that the AssetVO values in assetMap
		// can be read back on this client.
		hzConfig.getSerializationConfig().addDataSerializableFactory(AssetVOFactory.FACTORY_ID, new AssetVOFactory());
		// Hazelcast resolves classes through the loader that loaded AMSClient.
		hzConfig.setClassLoader(AMSClient.class.getClassLoader());
		// An attempt limit of Integer.MAX_VALUE makes the client keep retrying its cluster
		// connection instead of giving up.
		hzConfig.getNetworkConfig().setConnectionAttemptLimit(Integer.MAX_VALUE);

		this.hzClient = HazelcastClient.newHazelcastClient(hzConfig);
		this.assetMap = hzClient.getMap(AmsConsts.HAZELCAST_ASSET_VALUES_MAP);

		// The membership listener only logs; it changes no client state.
		hzClient.getCluster().addMembershipListener(new MembershipListener() {
			@Override
			public void memberRemoved(MembershipEvent event) {
				if (event.getMember() != null) {
					getLogger().warn("\nHZ member Removed: id {}, address: {}, === {}\n", event.getMember().getUuid(),
							event.getMember().getAddress(), event.getMember());
				}
			}

			@Override
			public void memberAttributeChanged(MemberAttributeEvent event) {
				if (event.getMember() != null) {
					getLogger().warn("\nHZ member AttributeChanged: id {}, address: {}, === {}\n",
							event.getMember().getUuid(), event.getMember().getAddress(), event.getMember());
				}
			}

			@Override
			public void memberAdded(MembershipEvent event) {
				if (event.getMember() != null) {
					getLogger().warn("\nHZ member Added: id {}, address: {}, === {}\n", event.getMember().getUuid(),
							event.getMember().getAddress(), event.getMember());
				}
			}
		});
	}

	/**
	 * The zmqProducer section is read with no default. Missing keys fall back to 1024 for buffer
	 * and queue, 1 for each worker count and 10_000 for hwm, which is applied to hwm, sndHWM and
	 * rcvHWM alike. The send endpoint key is senderEndpoint.
	 */
	private ZMQProducerConfig genZmqConfig(PuObject configData) {
		PuObjectRO zmqConfig = configData.getPuObject("zmqProducer");
		ZMQProducerConfig config = new ZMQProducerConfig();
		config.setBufferCapacity(zmqConfig.getInteger("bufferCapacity", 1024));
		config.setQueueSize(zmqConfig.getInteger("queueSize", 1024));

		config.setSendEndpoint(zmqConfig.getString("senderEndpoint", null));
		config.setSendingDoneHandlerSize(zmqConfig.getInteger("sendingDoneHandlerSize", 1));
		config.setSendWorkerSize(zmqConfig.getInteger("senderWorkerSize", 1));

		config.setReceiveEndpoint(zmqConfig.getString("receiveEndpoint", null));
		config.setReceiveWorkerSize(zmqConfig.getInteger("receiveWorkerSize", 1));
		long hwm = zmqConfig.getLong("hwm", 10_000L);
		config.setSendSocketOptions(ZMQSocketOptions.builder().hwm(hwm).sndHWM(hwm).rcvHWM(hwm).build());
		config.setSocketRegistry(zmqSocketRegistry);
		return config;
	}

	/**
	 * Without senderEndpoint, producer stays null, isProducerOnInit stays true and canSendMsg
	 * stays false until leader data brings an endpoint. The producer is initialized but not
	 * started, because start happens on the first send.
	 */
	private void initZmqProducer(PuObject configData) {
		this.sendProducerConfig = genZmqConfig(configData);
		if (sendProducerConfig.getSendEndpoint() != null) {
			this.producer = new ZMQRPCProducer();
			this.producer.init(this.sendProducerConfig);
			this.currentEndpoint = sendProducerConfig.getSendEndpoint();
			this.isProducerOnInit.set(false);
			this.canSendMsg.set(true);
		}
	}

	/**
	 * Driven by the leader data callback. Null data marks every instance stopped, a null endpoint
	 * pauses sending, an unchanged endpoint resumes sending, and any other endpoint rebuilds the
	 * producer.
	 */
	private void reInitSendProducer(PuObject updateData) {
		if (updateData == null) {
			// Clearing currentEndpoint means any endpoint that comes back later, even the previous
			// one, leads to a full rebuild.
			this.currentEndpoint = null;
			this.canSendMsg.set(false);
			getLogger().error("ALL AMS INSTANCE WAS STOPPED", new RuntimeException());
			return;
		}
		String endpoint = updateData.getString("endpoint", null);
		// A null endpoint only stops sending. currentEndpoint is kept, so if the same endpoint
		// comes back, the existing producer is reused without a rebuild and sending resumes.
		if (endpoint == null) {
			getLogger().warn("----------------LEADER ENDPOINT IS NULL, STOP SEND MESSAGE-----------------");
			this.canSendMsg.compareAndSet(true, false);
			return;
		}

		try {
			// Waits up to one minute for the lock. The result of tryLock is not kept, so every
			// unlock below is guarded by isHeldByCurrentThread.
			initLock.tryLock(1, TimeUnit.MINUTES);
		} catch (InterruptedException e1) {
			getLogger().error("errpr when wait to init zmq producer", e1);
		}

		// The same endpoint as now needs no rebuild and keeps the running producer; sending
		// resumes if a leader data without endpoint had stopped it.
		if (endpoint.equals(currentEndpoint)) {
			getLogger().info("using current endpoint: {}", currentEndpoint);
			this.canSendMsg.set(true);
			if (initLock.isHeldByCurrentThread()) {
				initLock.unlock();
			}
			return;
		}

		String hzId = updateData.getString("hazelcastId", null);
		this.currentHzId = hzId;

		getLogger().info("[AMS Client] update zmq endpoint to: {}", endpoint);
		// Resetting started makes the next send call start() on the new producer. Setting
		// isProducerOnInit makes sendByZmq(AMSBaseMessage) reject requests during the rebuild.
		this.started.compareAndSet(true, false);
		this.isProducerOnInit.set(true);
		try {
			// XXX: stop current producer first
			if (producer != null) {
				producer.stop();
				producer.close();
				getLogger().info("stop current producer");
			}
		} catch (Exception e) {
			getLogger().error("error when close current producer", e);
			return;
		} finally {
			// XXX: re-init new producer
			try {
				// This finally block runs even after the catch above returns, so a failed close of
				// the old producer still leads to a new one.
				sendProducerConfig.setSendEndpoint(endpoint);
				this.producer = new ZMQRPCProducer();
				this.producer.init(sendProducerConfig);
				this.isProducerOnInit.set(false);
				this.currentEndpoint = endpoint;
				// canSendMsg must be true before tryPing. The ping goes through
				// sendByZmq(PuElement), which would otherwise throw, and that first send also
				// starts the new producer. A failing ping can hold the lock for about 10 × 2 s =
				// 20 s.
				this.canSendMsg.set(true);
				this.tryPing();
				getLogger().info("init new producer done");
			} catch (Exception e) {
				getLogger().error("error when create new producer", e);
			}
			// Releases the lock on both the success and the failure path of the rebuild.
			if (initLock.isHeldByCurrentThread()) {
				initLock.unlock();
			}
		}

	}

	/**
	 * The zookeeper section needs endpoint and rootPath. connectTimeout defaults to 30_000 ms and
	 * sessionTimeout to 1000. The callback is registered before start() so that no leader data
	 * change is missed.
	 */
	private void initLeaderElectionAgent(PuObjectRO configData)
			throws IOException, InterruptedException, TimeoutException {
		PuObjectRO zkConfig = configData.getPuObject("zookeeper");
		String zkEndpoint = zkConfig.getString("endpoint");
		String rootPath = zkConfig.getString("rootPath");
		long connectTimeout = zkConfig.getLong("connectTimeout", 30_000L);
		int sessionTimeout = zkConfig.getInteger("sessionTimeout", 1000);

		this.leaderElectionAgent = LeaderElectionAgent.newClient(zkEndpoint, sessionTimeout, connectTimeout, rootPath);
		this.leaderElectionAgent.setLeaderDataChangeCallback((path, data) -> {
			// Raw leader data becomes a PuObject; reInitSendProducer treats a null result as all
			// instances stopped.
			PuObject puData = PuObject.fromObject(data);
			getLogger().info("[ZK] leader data change: {}, data: {}", path, puData);
			this.reInitSendProducer(puData);
		});
		this.leaderElectionAgent.start();
	}

	/**
	 * The returned future is already done for HZ requests and completes later for ZMQ requests. It
	 * can be null when the log producer is missing.
	 */
	public AMSRPCFuture send(AMSBaseMessage req) throws AmsException {
		return filterAndProcess(req);
	}

	private AMSRPCFuture filterAndProcess(AMSBaseMessage req) {
		// The API type is looked up by the request's class name: DIRECT goes over the main ZMQ
		// producer, HZ is answered from the Hazelcast map, and LOG goes over the log producer. Any
		// other value throws.
		int type = ApiTypeMapper.getInstance().getApiType(req.getClass().getName());
		switch (type) {
		case ApiType.DIRECT:
			return sendByZmq(req);
		case ApiType.HZ:
			return processByHazelcast(req);
		case ApiType.LOG:
			return sendByLogProducer(req);
		default:
			throw new RuntimeException("Request is not accepted");
		}
	}

	/**
	 * Synchronous form of the Hazelcast path that does not consult ApiTypeMapper. It returns null
	 * for any request class other than the two fetch messages.
	 */
	public AMSMessageResponse send2Hz(AMSBaseMessage req) {
		AMSMessageResponse resp = null;
		if (req instanceof FetchAssetMessage) {
			resp = HzHelper.fetchAsset(assetMap, (FetchAssetMessage) req);
		} else if (req instanceof FetchMultiAssetMessage) {
			resp = HzHelper.fetchMultiAsset(assetMap, (FetchMultiAssetMessage) req);
		}
		return resp;
	}

	/**
	 * The future is completed before it is returned, so calling get() on it does not wait.
	 */
	private AMSRPCFuture processByHazelcast(AMSBaseMessage req) {
		AMSRPCFuture future = new AMSRPCFuture();
		if (req instanceof FetchAssetMessage) {
			FetchAssetMessageResponse resp = HzHelper.fetchAsset(assetMap, (FetchAssetMessage) req);
			future.setAndDone(resp);
		} else if (req instanceof FetchMultiAssetMessage) {
			FetchMultiAssetMessageResponse resp = HzHelper.fetchMultiAsset(assetMap, (FetchMultiAssetMessage) req);
			future.setAndDone(resp);
		}
		return future;
	}

	/**
	 * This overload checks whether a producer exists and throws IllegalStateException. The
	 * PuElement overload checks canSendMsg and throws AmsException, so both conditions must hold
	 * for a request to go out.
	 */
	private AMSRPCFuture sendByZmq(AMSBaseMessage req) throws AmsException {
		if (req == null) {
			getLogger().warn("Message cannot be null, ignored by default", new Exception());
			return null;
		}
		if (producer == null || isProducerOnInit.get()) {
			throw new IllegalStateException("ZMQ producer is not ready to send msg");
		}

		// The serializable factory turns the request into the PuArray wire form.
		PuArray data = AMSSerializableFactory.getInstance().serialize(req);
		return sendByZmq(data);
	}

	private AMSRPCFuture sendByZmq(PuElement data) throws AmsException {
		if (data == null) {
			getLogger().warn("Message cannot be null, ignored by default", new Exception());
			return null;
		}
		if (!canSendMsg.get()) {
			getLogger().warn("SERVER NOT READY TO PROCESS REQUEST, STOP SEND");
			throw new AmsException(Status.SERVER_NOT_READY);
		}
		// Only the caller that flips started from false to true starts the producer. Later calls
		// skip this block, unless that start failed.
		if (started.compareAndSet(false, true)) {
			// Locks on the producer that exists at this moment; a rebuild replaces the field with
			// a new object.
			synchronized (producer) {
				getLogger().debug("[AMSClient] producer not started, trying to start");
				try {
					producer.start();
				} catch (Exception e) {
					getLogger().error("eror whens start", e);
					// Resetting the flag lets the next send try to start again. The cause is
					// rethrown wrapped in a RuntimeException.
					started.set(false);
					throw new RuntimeException(e);
				}
				getLogger().debug("[AMSClient] producer started successfully");
			}
		}

		try {
			AMSRPCFuture returnFuture = new AMSRPCFuture();
			getLogger().debug("[AMSClient] sending request");
			ZMQFuture future = producer.publish(data);
			future.setCallback(rs -> {
				// Only the first result counts; a callback that arrives after the future is done
				// is ignored.
				if (returnFuture.isDone()) {
					getLogger().warn("Future is DONE, return");
					return;
				}
				if (rs != null) {
					if (rs instanceof PuArray) {
						// A PuArray reply is deserialized and cast to AMSMessageResponse. A reply
						// of any other type is logged and completes the future with null, and so
						// does a null reply.
						returnFuture.setAndDone(
								(AMSMessageResponse) AMSSerializableFactory.getInstance().deserialize((PuArray) rs));
					} else {
						getLogger().error("error", new InvalidDataException("Expected for PuArray, got " + rs.getClass()));
						returnFuture.setAndDone(null);
					}
				} else {
					returnFuture.setAndDone(null);
				}
			});
			// The timeout is set only after the callback is attached.
			future.setTimeout(timeout, TimeUnit.MILLISECONDS);
			return returnFuture;
		} catch (Exception ex) {
			getLogger().error("[AMSClient] Error while sending req", ex);
			throw new RuntimeException(ex);
		} finally {
			getLogger().debug("[AMSClient] Sending req done");
		}
	}

	/**
	 * Makes up to 10 attempts, each waiting 2 s, and stops at the first success; failures of the
	 * caught types are only printed. An AmsException thrown by ping() is not one of the caught
	 * types and leaves the loop.
	 */
	public void tryPing() {
		boolean done = false;
		for (int count = 0; count < 10 && !done; count++) {
			try {
				ping().get(2, TimeUnit.SECONDS);
				done = true;
				getLogger().debug("DONE PING");
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				e.printStackTrace();
			}
			getLogger().debug("TRY PING: {}", count);
		}
	}

	/**
	 * Uses the same canSendMsg check and lazy start as requests, so pinging also starts a freshly
	 * built producer.
	 */
	public AMSRPCFuture ping() {
		return sendByZmq(PING_DATA);
	}

	/**
	 * Returns null instead of throwing when either the request or the log producer is missing.
	 */
	private AMSRPCFuture sendByLogProducer(AMSBaseMessage req) {
		if (req == null) {
			getLogger().warn("Message cannot be null, ignored by default", new Exception());
			return null;
		}
		if (logProducer == null) {
			getLogger().warn("Log producer is not initialized, return", new Exception());
			return null;
		}

		// The log path serializes with req.write directly instead of AMSSerializableFactory.
		// As on the main path, a failure in start() propagates to the caller and the next send
		// tries to start again.
		PuArray data = new PuArrayList();
		req.write(data);

		getLogger().debug("[AMSClient-Log] Sending req");
		// Only the caller that flips logStarted starts the log producer.
		if (logStarted.compareAndSet(false, true)) {
			synchronized (logProducer) {
				getLogger().debug("[AMSClient-Log] producer not started, trying to start");
				try {
					logProducer.start();
				} catch (RuntimeException e) {
					logStarted.set(false);
					throw e;
				}
				getLogger().debug("[AMSClient-Log] producer started successfully");
			}
		}

		try {
			ZMQFuture future = logProducer.publish(data);
			AMSRPCFuture returnFuture = new AMSRPCFuture();
			// Unlike the main path, there is no isDone check here, and every reply is logged at
			// info level.
			future.setCallback(rs -> {
				getLogger().info("log resp: {}", rs);
				if (rs != null) {
					if (rs instanceof PuArray) {
						returnFuture.setAndDone(
								(AMSMessageResponse) AMSSerializableFactory.getInstance().deserialize((PuArray) rs));
					} else {
						getLogger().error("error", new InvalidDataException("Expected for PuArray, got " + rs.getClass()));
						returnFuture.setAndDone(null);
					}
				} else {
					returnFuture.setAndDone(null);
				}
			});
			future.setTimeout(timeout, TimeUnit.MILLISECONDS);
			return returnFuture;
		} catch (Exception ex) {
			getLogger().debug("[AMSClient-Log] Error while sending req", ex);
			throw new RuntimeException(ex);
		} finally {
			getLogger().debug("[AMSClient-Log] Sending req done");
		}
	}

	/**
	 * Stops the producers, shuts down Hazelcast, stops the leader agent, closes the consumer and
	 * the pool, shuts down the executor, and destroys the socket registry last, after the
	 * producers that use its sockets. Everything runs in one try block, so an exception skips the
	 * remaining steps and is only logged.
	 */
	@Override
	public void close() throws IOException {
		getLogger().info("DO STOP PRODUCER AND HAZELCAST");
		try {
			if (this.producer != null) {
				this.producer.stop();
			}
			if (this.logProducer != null) {
				this.logProducer.stop();
			}
			if (this.hzClient != null) {
				this.hzClient.shutdown();
			}
			this.leaderElectionAgent.stop();
			if (this.assetUpdateConsumer != null) {
				this.assetUpdateConsumer.close();
			}
			if (this.connectionPool != null) {
				this.connectionPool.close();
			}
			if (this.executor != null) {
				this.executor.shutdown();
			}
			this.zmqSocketRegistry.destroy();
		} catch (Exception e) {
			getLogger().error("error when close client", e);
		}
	}

	public void initAssetUpdateConsumer(PuObject rabbitConfig) {
		// exchangeName and endpoint are read without defaults.
		String exchangename = rabbitConfig.getString("exchangeName");
		getLogger().info("[AMSClient] create connection pool");
		this.connectionPool = new RabbitMQConnectionPool();
		String endpoint = rabbitConfig.getString("endpoint");
		// Splits a comma-separated list and skips blank entries: "h1:5672, ,h2:5672" adds two
		// endpoints. Entries are passed to HostAndPort untrimmed, so the second one keeps its
		// leading space.
		String[] arr = endpoint.split(",");
		for (String str : arr) {
			if (str.trim().length() > 0) {
				this.connectionPool.addEndpoints(HostAndPort.fromString(str));
			}
		}
		// Credentials are set only when both username and password are present.
		if (rabbitConfig.variableExists("username") && rabbitConfig.variableExists("password")) {
			UserNameAndPassword credential = new UserNameAndPassword();
			credential.setUserName(rabbitConfig.getString("username"));
			credential.setPassword(rabbitConfig.getString("password"));
			this.connectionPool.setCredential(credential);
		}

		getLogger().info("[AMSClient] Init connnection pool");
		this.connectionPool.init();

		// Only the first call builds the consumer; later calls log a warning with a stack trace
		// but still build a new connection pool above.
		if (assetUpdateConsumerSet.compareAndSet(false, true)) {
			RabbitMQQueueConfig queueConfig = new RabbitMQQueueConfig();
			queueConfig.setAutoAck(true);
			queueConfig.setExchangeType("fanout");
			queueConfig.setExchangeName(exchangename);
			queueConfig.setType(MessagingModel.PUB_SUB);
			this.assetUpdateConsumer = new RabbitMQConsumer(queueConfig, connectionPool.getConnection()) {
				@Override
				protected void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
						byte[] body) {
					// Deliveries are dropped when no listener exists. Otherwise the msgpack body
					// is read as a PuArray, deserialized by the factory and cast to
					// AssetUpdateMessage, and a null result is logged.
					if (AMSClient.this.assetListener != null) {
						try {
							PuArray puArray = (PuArray) PuElementTemplate.getInstance().read(body);
							AssetUpdateMessage message = (AssetUpdateMessage) AMSSerializableFactory.getInstance()
									.deserialize(puArray);
							if (message != null) {
								AMSClient.this.assetListener.onUpdate(message);
							} else {
								getLogger().warn("Data cannot deserialized as AMS message: {}", body);
							}
						} catch (IOException e) {
							getLogger().error("Cannot decode message as msgpack format", e);
						}
					}
				}
			};
			this.assetUpdateConsumer.start();

			try {
				// The binding uses an empty routing key, which a fanout exchange ignores when it
				// routes messages.
				this.assetUpdateConsumer.queueBind("");
			} catch (IOException e) {
				e.printStackTrace();
				// The bind failure is printed, then rethrown unchecked because this method
				// declares no checked exceptions.
				throw new UncheckedIOException(e);
			}
		} else {
			getLogger().warn("Notification consumer has been set", new Exception());
		}
	}
}
