/*
 * Runs each job of AMSClient against a real ZooKeeper and an AMSServerStandIn started once for the
 * class. All tests share one client, which has Hazelcast and a listener for LISTENED_TYPE, and the
 * static heard queue collects every update it receives. Tests make new random accounts and
 * transaction ids, so assets from one test do not show up in another; heardFor filters the shared
 * queue down to one account. The sum test uses types 901 to 903, which no other test creates, so
 * its totals stay exact. Responses are awaited through send() with a 10-second bound.
 */
package gaia.ams.v5.api;

import static gaia.ams.v5.api.AMSTestFixture.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ams.standin.AMSServerStandIn;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuObject;
import com.nhb.common.utils.UUIDUtils;
import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.api.message.AMSMessageResponse;
import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.FetchAssetMessage;
import gaia.ams.v5.api.message.req.FetchLogAssetMessage;
import gaia.ams.v5.api.message.req.FetchMultiAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchLogAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchMultiAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.utils.AmsConsts;
import gaia.ams.v5.vo.AssetUpdateInfo;
import gaia.ams.v5.vo.AssetVO;
import gaia.ams.v5.vo.LogVO;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every job of AMSClient against a real ZooKeeper and the AMS server stand-in.
 */
class AMSClientTest {

	private static final int ZK_PORT = 21810;
	private static final String ROOT_PATH = "/ams-test";
	/**
	 * The only type the shared client listens to; LISTENED_TYPE + 1 (102) is used as a type it
	 * must not hear.
	 */
	private static final int LISTENED_TYPE = 101;

	private static ServerCnxnFactory zooKeeper;
	private static AMSServerStandIn server;
	private static AMSClient client;
	/**
	 * A concurrent queue because callbacks can arrive on the listener's threads while a test
	 * thread is reading.
	 */
	private static final Queue<AssetUpdateInfo> heard = new ConcurrentLinkedQueue<>();

	@BeforeAll
	static void start() throws Exception {
		zooKeeper = AMSTestFixture.startZooKeeper(ZK_PORT);
		server = AMSTestFixture.startServer(ZK_PORT, ROOT_PATH, "tcp://127.0.0.1:25555", AMSTestFixture.LOG_ENDPOINT);
		PuObject config = AMSTestFixture.clientConfig(ZK_PORT, ROOT_PATH);
		config.set("hazelcastConfigFile", "conf/hazelcast-client.xml");
		config.set("assetListener", listenerConfig(true, LISTENED_TYPE));
		client = new AMSClient(config);
		client.addAssetUpdateCallback(heard::add);
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		server.close();
		zooKeeper.shutdown();
	}

	/**
	 * With no types given, the varargs array is empty and the listener gets an empty type list.
	 */
	private static PuObject listenerConfig(boolean enable, Integer... types) {
		PuObject rabbitmqConfig = new PuObject();
		rabbitmqConfig.set("endpoint", "127.0.0.1:5672");
		rabbitmqConfig.set("exchangeName", AmsConsts.ASSET_UPDATE_TOPIC);
		rabbitmqConfig.set("username", "guest");
		rabbitmqConfig.set("password", "guest");
		PuArrayList typeArr = new PuArrayList();
		// The cast hands the array over as the varargs array itself, so each type becomes its own
		// element.
		typeArr.addFrom((Object[]) types);
		PuObject listener = new PuObject();
		listener.set("enable", enable);
		listener.set("types", typeArr);
		listener.set("rabbitmqConfig", rabbitmqConfig);
		return listener;
	}

	private static byte[] newAccount() {
		return UUIDUtils.uuidToBytes(UUID.randomUUID());
	}

	@SuppressWarnings("unchecked")
	private static <T extends AMSMessageResponse> T send(AMSBaseMessage req) throws Exception {
		return (T) client.send(req).get(10, TimeUnit.SECONDS);
	}

	private static void create(byte[] accountId, int type, long balance) throws Exception {
		CreateAssetMessage create = new CreateAssetMessage();
		create.getTobeCreatedAssets().add(new AssetVO(accountId, type, balance));
		// Asserting OK here means later steps can rely on the asset existing.
		assertEquals(Status.OK, send(create).getStatus());
	}

	private static ChangeAssetMessageResponse change(byte[] transactionId, Map<AssetVO, Long> amounts)
			throws Exception {
		ChangeAssetMessage change = new ChangeAssetMessage();
		// An explicit id lets the caller compare it with the response or fetch logs by it.
		change.setTransactionId(transactionId);
		change.getChangedAssets().putAll(amounts);
		return send(change);
	}

	private static byte[] newTransaction() {
		return UUIDUtils.uuidToBytes(UUID.randomUUID());
	}

	@Test
	void createAnswersTheCreatedAssets() throws Exception {
		byte[] accountId = newAccount();
		CreateAssetMessage create = new CreateAssetMessage();
		create.getTobeCreatedAssets().add(new AssetVO(accountId, 1, 100));
		create.getTobeCreatedAssets().add(new AssetVO(accountId, 2, 50));

		CreateAssetMessageResponse resp = send(create);

		assertEquals(Status.OK, resp.getStatus());
		// Results come back in the order the assets were requested.
		assertEquals(List.of("1=100", "2=50"), resp.getCreateAssetResults().stream()
				.map(vo -> vo.getAssetType() + "=" + vo.getBalance()).collect(Collectors.toList()));
		assertArrayEquals(accountId, resp.getCreateAssetResults().get(0).getAccountId());
	}

	@Test
	void changeAddsToBalancesAndGroupsThemByAccount() throws Exception {
		byte[] alice = newAccount();
		byte[] bob = newAccount();
		create(alice, 1, 100);
		create(alice, 2, 10);
		create(bob, 1, 7);
		byte[] transactionId = newTransaction();

		// Expected balances: the first account's type 1 goes 100+25=125 and type 2 goes 10-4=6;
		// the second account's type 1 goes 7+3=10.
		ChangeAssetMessageResponse resp = change(transactionId,
				Map.of(new AssetVO(alice, 1), 25L, new AssetVO(alice, 2), -4L, new AssetVO(bob, 1), 3L));

		assertEquals(Status.OK, resp.getStatus());
		assertArrayEquals(transactionId, resp.getTransactionId());
		// Keys are ByteArray because byte[] compares by identity; lookups wrap the account bytes
		// the same way.
		Map<ByteArray, List<AssetVO>> byAccount = resp.getChangedAssetMap();
		assertEquals(2, byAccount.size());
		assertEquals(Map.of(1, 125L, 2, 6L), byAccount.get(ByteArray.newInstance(alice)).stream()
				.collect(Collectors.toMap(AssetVO::getAssetType, AssetVO::getBalance)));
		assertEquals(10L, byAccount.get(ByteArray.newInstance(bob)).get(0).getBalance());
	}

	@Test
	void setReplacesBalances() throws Exception {
		byte[] accountId = newAccount();
		create(accountId, 1, 100);
		SetAssetMessage set = new SetAssetMessage();
		// autoTransactionId returns the id it generated, which the response must echo.
		byte[] transactionId = set.autoTransactionId();
		set.getChangedAssets().put(new AssetVO(accountId, 1), 42L);

		SetAssetMessageResponse resp = send(set);

		assertEquals(Status.OK, resp.getStatus());
		assertArrayEquals(transactionId, resp.getTransactionId());
		// The balance of 100 is replaced by 42, not added to it.
		assertEquals(42L, resp.getChangedAssetMap().get(ByteArray.newInstance(accountId)).get(0).getBalance());
	}

	@Test
	void fetchByAccountAndTypesOrByAssetIds() throws Exception {
		byte[] accountId = newAccount();
		create(accountId, 1, 100);
		create(accountId, 2, 50);

		FetchAssetMessage byTypes = new FetchAssetMessage();
		byTypes.setAccountId(accountId);
		// Type 3 was never created: the status is still OK and only the two existing assets come
		// back.
		byTypes.getAssetTypes().addAll(List.of(1, 2, 3));
		FetchAssetMessageResponse resp = send(byTypes);
		assertEquals(Status.OK, resp.getStatus());
		assertEquals(100L, resp.getAssetMap().get(1).getBalance());
		assertEquals(50L, resp.getAssetMap().get(2).getBalance());
		assertEquals(2, resp.getAssets().size());

		FetchAssetMessage byIds = new FetchAssetMessage();
		byIds.getAssetIds().add(new AssetVO(accountId, 2).getAssetId());
		// send2Hz returns the response directly rather than a future.
		resp = (FetchAssetMessageResponse) client.send2Hz(byIds);
		assertEquals(Status.OK, resp.getStatus());
		assertEquals(50L, resp.getAssetMap().get(2).getBalance());
		assertEquals(1, resp.getAssets().size());
	}

	@Test
	void fetchAnswersWhatIsMissing() throws Exception {
		// Each check is reached only when the earlier ones pass: no account gives
		// MISSING_ACCOUNT_ID even though a type is given, an account without types gives
		// MISSING_ASSET_TYPE, and both together with no such asset give ASSET_DOES_NOT_EXIST.
		FetchAssetMessage noAccount = new FetchAssetMessage();
		noAccount.getAssetTypes().add(1);
		assertEquals(Status.MISSING_ACCOUNT_ID, send(noAccount).getStatus());

		FetchAssetMessage noType = new FetchAssetMessage();
		noType.setAccountId(newAccount());
		assertEquals(Status.MISSING_ASSET_TYPE, send(noType).getStatus());

		FetchAssetMessage unknown = new FetchAssetMessage();
		unknown.setAccountId(newAccount());
		unknown.getAssetTypes().add(1);
		assertEquals(Status.ASSET_DOES_NOT_EXIST, send(unknown).getStatus());
	}

	@Test
	void fetchManyAssetsById() throws Exception {
		byte[] alice = newAccount();
		byte[] bob = newAccount();
		create(alice, 1, 11);
		create(bob, 1, 22);
		FetchMultiAssetMessage fetch = new FetchMultiAssetMessage();
		fetch.getAssets().add(new AssetVO(alice, 1));
		fetch.getAssets().add(new AssetVO(bob, 1));
		// An asset on an account that was never created is left out of the answer without changing
		// the OK status.
		fetch.getAssets().add(new AssetVO(newAccount(), 1));

		FetchMultiAssetMessageResponse resp = send(fetch);

		assertEquals(Status.OK, resp.getStatus());
		assertEquals(List.of(11L, 22L),
				resp.getAssets().stream().map(AssetVO::getBalance).sorted().collect(Collectors.toList()));
	}

	@Test
	void sumOverAllAccountsWithAndWithoutCache() throws Exception {
		// Totals: type 901 is 10+5=15 across two accounts, type 902 is 20, and the sum is 35; the
		// 1000 of type 903 is excluded because that type was not asked for.
		create(newAccount(), 901, 10);
		byte[] accountId = newAccount();
		create(accountId, 901, 5);
		create(accountId, 902, 20);
		create(accountId, 903, 1000);

		GetSumAssetMessage sum = new GetSumAssetMessage();
		sum.getTypes().addAll(List.of(901, 902));
		GetSumAssetMessageResponse resp = send(sum);
		assertEquals(35L, resp.getSum());
		assertEquals(Map.of(901, 15L, 902, 20L), resp.getSumByType());

		// The uncached query must give the same numbers as the one above.
		GetSumAssetNoCacheMessage noCache = new GetSumAssetNoCacheMessage();
		noCache.getTypes().addAll(List.of(901, 902));
		GetSumAssetNoCacheMessageResponse noCacheResp = send(noCache);
		assertEquals(35L, noCacheResp.getSum());
		assertEquals(Map.of(901, 15L, 902, 20L), noCacheResp.getSumByType());
	}

	@Test
	void fetchLogsByAssetAndTransactionWithSkipAndLimit() throws Exception {
		byte[] accountId = newAccount();
		create(accountId, 1, 100);
		create(accountId, 2, 100);
		AssetVO gold = new AssetVO(accountId, 1);
		byte[] first = newTransaction();
		// The first transaction changes two assets; the second changes only the type 1 asset.
		change(first, Map.of(gold, 10L, new AssetVO(accountId, 2), 20L));
		change(newTransaction(), Map.of(gold, 5L));

		FetchLogAssetMessage byAsset = new FetchLogAssetMessage();
		byAsset.getAssetIds().add(gold.getAssetId());
		FetchLogAssetMessageResponse resp = send(byAsset);
		assertEquals(Status.OK, resp.getStatus());
		// The type 1 asset's logs in order: 100 to 110, then 110 to 115.
		assertEquals(List.of("100>110", "110>115"), resp.getLogs().stream()
				.map(log -> log.getOpeningBalance() + ">" + log.getClosingBalance()).collect(Collectors.toList()));

		FetchLogAssetMessage byTransaction = new FetchLogAssetMessage();
		byTransaction.setTransactionId(first);
		// By transaction id, both logs of the first change come back; they are sorted because
		// their order across assets is not asserted.
		assertEquals(List.of(10L, 20L), ((FetchLogAssetMessageResponse) send(byTransaction)).getLogs().stream()
				.map(LogVO::getIncrement).sorted().collect(Collectors.toList()));

		// Skip 1 and limit 1 leave only the second log of the asset, whose increment is 5.
		byAsset.setSkip(1);
		byAsset.setLimit(1);
		List<LogVO> page = ((FetchLogAssetMessageResponse) send(byAsset)).getLogs();
		assertEquals(1, page.size());
		assertEquals(5L, page.get(0).getIncrement());
	}

	@Test
	void pingIsAnswered() throws Exception {
		assertEquals(Status.OK, client.ping().get(10, TimeUnit.SECONDS).getStatus());
	}

	@Test
	void toPuElementHoldsStatusAndFieldsButNotTransparentGetters() throws Exception {
		byte[] accountId = newAccount();
		create(accountId, 1, 9);

		byte[] transactionId = newTransaction();
		ChangeAssetMessageResponse resp = change(transactionId, Map.of(new AssetVO(accountId, 1), 1L));

		// The status is stored as the enum itself, and the derived changedAssetMap is not written
		// as a field.
		PuObject puo = (PuObject) resp.toPuElement();
		assertEquals(Status.OK, puo.toMap().get("status"));
		assertArrayEquals(transactionId, (byte[]) puo.toMap().get("transactionId"));
		assertEquals(resp.getChangedAssets(), puo.toMap().get("changedAssets"));
		assertFalse(puo.variableExists("changedAssetMap"));
	}

	@Test
	void requestThatNoApiTypeRoutesIsRefused() {
		// AssetUpdateMessage is a message type, but send refuses it with a plain RuntimeException.
		RuntimeException e = assertThrows(RuntimeException.class, () -> client.send(new AssetUpdateMessage()));
		assertEquals("Request is not accepted", e.getMessage());
	}

	@Test
	void listenerHearsListedTypesOnly() throws Exception {
		byte[] accountId = newAccount();
		create(accountId, LISTENED_TYPE, 100);
		create(accountId, LISTENED_TYPE + 1, 100);

		// Both types change, but only the listened type should be heard: 100+30=130 with a delta
		// of 30.
		change(newTransaction(),
				Map.of(new AssetVO(accountId, LISTENED_TYPE), 30L, new AssetVO(accountId, LISTENED_TYPE + 1), 40L));

		// After the first update arrives, the extra 300 ms gives any update for type 102 time to
		// arrive before the count is checked.
		await(() -> heardFor(accountId).size() > 0);
		Thread.sleep(300);
		List<AssetUpdateInfo> infos = heardFor(accountId);
		assertEquals(1, infos.size());
		assertEquals(LISTENED_TYPE, infos.get(0).getAssetType());
		assertEquals(130L, infos.get(0).getBalance());
		assertEquals(30L, infos.get(0).getDelta());
	}

	@Test
	void listenerWithoutTypesOrNotEnabledHearsNothing() throws Exception {
		Queue<AssetUpdateInfo> otherHeard = new ConcurrentLinkedQueue<>();
		// Two more clients: one enabled with an empty type list, one disabled but listing the
		// type.
		PuObject noTypes = AMSTestFixture.clientConfig(ZK_PORT, ROOT_PATH);
		noTypes.set("assetListener", listenerConfig(true));
		PuObject disabled = AMSTestFixture.clientConfig(ZK_PORT, ROOT_PATH);
		disabled.set("assetListener", listenerConfig(false, LISTENED_TYPE));
		try (AMSClient noTypesClient = new AMSClient(noTypes); AMSClient disabledClient = new AMSClient(disabled)) {
			noTypesClient.addAssetUpdateCallback(otherHeard::add);
			disabledClient.addAssetUpdateCallback(otherHeard::add);
			byte[] accountId = newAccount();
			create(accountId, LISTENED_TYPE, 1);

			change(newTransaction(), Map.of(new AssetVO(accountId, LISTENED_TYPE), 1L));

			// The shared client hearing the update shows it was published, so an empty otherHeard
			// means the two other clients ignored it.
			await(() -> heardFor(accountId).size() > 0);
			Thread.sleep(300);
			assertEquals(1, heardFor(accountId).size());
			assertTrue(otherHeard.isEmpty());
		}
	}

	@Test
	void closeShutsTheListenerThreadsDown() throws Exception {
		PuObject config = AMSTestFixture.clientConfig(ZK_PORT, ROOT_PATH);
		config.set("assetListener", listenerConfig(true, LISTENED_TYPE));
		AMSClient other = new AMSClient(config);
		other.close();
		// Closing right after construction must still shut down the listener's executor.
		assertTrue(other.getExecutor().isShutdown());
	}

	private static List<AssetUpdateInfo> heardFor(byte[] accountId) {
		// Accounts are compared through ByteArray because byte[] equals is identity.
		return heard.stream().filter(info -> ByteArray.newInstance(accountId).equals(ByteArray.newInstance(info.getAccountId())))
				.collect(Collectors.toList());
	}
}
