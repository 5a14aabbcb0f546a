/*
 * Checks that each registered message keeps its fields when it goes through AMSSerializableFactory
 * and MessagePack bytes. roundTrip serializes a message into a PuArray, writes that to bytes,
 * reads the bytes back, and deserializes them; it then checks that the class is the same and that
 * the reader used up every element. Readers remove elements from the array as they go, so leftover
 * elements show that a message writes more than it reads back. Request and response types are each
 * built with non-default values and compared field by field after the round trip.
 */
package gaia.ams.v5.api.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.msgpkg.PuElementTemplate;
import com.nhb.common.utils.UUIDUtils;

import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.FetchAssetMessage;
import gaia.ams.v5.api.message.req.FetchLogAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchLogAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.vo.AssetUpdateInfo;
import gaia.ams.v5.vo.AssetVO;
import gaia.ams.v5.vo.LogVO;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Every registered message, written by the factory as MessagePack and read back, keeps its fields.
 */
class AMSSerializableFactoryTest {

	/**
	 * Random ids, new on every run.
	 */
	private static final byte[] ACCOUNT = UUIDUtils.uuidToBytes(UUID.randomUUID());
	private static final byte[] TRANSACTION = UUIDUtils.uuidToBytes(UUID.randomUUID());

	@SuppressWarnings("unchecked")
	private static <T extends AMSMessage> T roundTrip(T message) throws Exception {
		byte[] wire = PuElementTemplate.getInstance().write(AMSSerializableFactory.getInstance().serialize(message));
		PuArray read = (PuArray) PuElementTemplate.getInstance().read(wire);
		T copy = (T) AMSSerializableFactory.getInstance().deserialize(read);
		assertEquals(message.getClass(), copy.getClass());
		// Deserializing removes elements from the array as it reads, so a size of 0 means the read
		// consumed exactly what was written.
		assertEquals(0, read.size());
		return copy;
	}

	/**
	 * The fourth constructor argument is left null; the lower bound is set so that its round trip
	 * can be checked.
	 */
	private static AssetVO asset(int type, long balance, long lowerBound) {
		return new AssetVO(ACCOUNT, type, balance, null, lowerBound);
	}

	private static void assertAsset(int type, long balance, long lowerBound, AssetVO actual) {
		assertArrayEquals(ACCOUNT, actual.getAccountId());
		assertEquals(type, actual.getAssetType());
		assertEquals(balance, actual.getBalance());
		assertEquals(lowerBound, actual.getLowerBound());
	}

	@Test
	void requestsComeBackEqual() throws Exception {
		CreateAssetMessage create = new CreateAssetMessage();
		create.getTobeCreatedAssets().add(asset(1, 100, 0));
		// A negative balance checks that the sign survives.
		create.getTobeCreatedAssets().add(asset(2, -5, 0));
		create = roundTrip(create);
		assertAsset(1, 100, 0, create.getTobeCreatedAssets().get(0));
		assertAsset(2, -5, 0, create.getTobeCreatedAssets().get(1));

		ChangeAssetMessage change = new ChangeAssetMessage();
		change.setTransactionId(TRANSACTION);
		change.setDescription("bonus");
		change.setReason(3);
		// A non-zero lower bound on the key asset and a delta of 25 as the value.
		change.getChangedAssets().put(asset(1, 10, -50), 25L);
		change = roundTrip(change);
		assertArrayEquals(TRANSACTION, change.getTransactionId());
		assertEquals("bonus", change.getDescription());
		assertEquals(3, change.getReason());
		assertAsset(1, 10, -50, change.getChangedAssets().keySet().iterator().next());
		assertEquals(List.of(25L), List.copyOf(change.getChangedAssets().values()));

		SetAssetMessage set = new SetAssetMessage();
		set.setTransactionId(TRANSACTION);
		set.setDescription("fix");
		set.setReason(4);
		set.getChangedAssets().put(asset(2, 7, 1), 70L);
		set = roundTrip(set);
		assertArrayEquals(TRANSACTION, set.getTransactionId());
		assertEquals("fix", set.getDescription());
		assertEquals(4, set.getReason());
		assertAsset(2, 7, 1, set.getChangedAssets().keySet().iterator().next());
		assertEquals(List.of(70L), List.copyOf(set.getChangedAssets().values()));

		FetchAssetMessage fetch = new FetchAssetMessage();
		fetch.setAccountId(ACCOUNT);
		fetch.getAssetTypes().addAll(List.of(1, 2));
		// Account, types and asset ids are all set at once, to check that each one survives
		// together with the others.
		fetch.getAssetIds().add(asset(1, 0, 0).getAssetId());
		fetch = roundTrip(fetch);
		assertArrayEquals(ACCOUNT, fetch.getAccountId());
		assertEquals(List.of(1, 2), fetch.getAssetTypes());
		assertArrayEquals(asset(1, 0, 0).getAssetId(), fetch.getAssetIds().iterator().next());

		FetchLogAssetMessage fetchLogs = new FetchLogAssetMessage();
		fetchLogs.setSkip(2);
		fetchLogs.setLimit(5);
		fetchLogs.setFrom(1000L);
		fetchLogs.setTo(2000L);
		fetchLogs.setTransactionId(TRANSACTION);
		fetchLogs.getAssetIds().add(asset(2, 0, 0).getAssetId());
		fetchLogs = roundTrip(fetchLogs);
		// Skip and limit are ints while from and to are longs, so the expected list mixes the two.
		assertEquals(List.of(2, 5, 1000L, 2000L),
				List.of(fetchLogs.getSkip(), fetchLogs.getLimit(), fetchLogs.getFrom(), fetchLogs.getTo()));
		assertArrayEquals(TRANSACTION, fetchLogs.getTransactionId());
		assertArrayEquals(asset(2, 0, 0).getAssetId(), fetchLogs.getAssetIds().get(0));

		GetSumAssetMessage sum = new GetSumAssetMessage();
		sum.getTypes().addAll(List.of(1, 2));
		// The types come back as a set, so the check does not depend on order.
		assertEquals(Set.of(1, 2), roundTrip(sum).getTypes());
		GetSumAssetNoCacheMessage sumNoCache = new GetSumAssetNoCacheMessage();
		sumNoCache.getTypes().addAll(List.of(3, 4));
		assertEquals(Set.of(3, 4), roundTrip(sumNoCache).getTypes());

		AssetUpdateInfo info = new AssetUpdateInfo();
		info.setAssetId(asset(2, 0, 0).getAssetId());
		info.setBalance(80);
		info.setDelta(-20);
		info.setReason(6);
		info.setVersion(9);
		// Two copies make the reader handle a list with more than one entry; only assetId was set,
		// yet the account id and type read back from it.
		info = roundTrip(new AssetUpdateMessage(List.of(info, info))).getInfos().get(1);
		assertArrayEquals(ACCOUNT, info.getAccountId());
		assertEquals(List.of(2, 80L, -20L, 6, 9L), List.of(info.getAssetType(), info.getBalance(), info.getDelta(),
				info.getReason(), info.getVersion()));
	}

	@Test
	void responsesComeBackEqual() throws Exception {
		AMSBaseMessageResponse base = new AMSBaseMessageResponse(Status.ASSET_DOES_NOT_EXIST);
		base.setMessage("no such asset");
		base = roundTrip(base);
		assertEquals(Status.ASSET_DOES_NOT_EXIST, base.getStatus());
		assertEquals("no such asset", base.getMessage());
		// A response built with no arguments defaults to OK.
		assertEquals(Status.OK, roundTrip(new AMSBaseMessageResponse()).getStatus());

		CreateAssetMessageResponse create = new CreateAssetMessageResponse();
		create.getCreateAssetResults().add(asset(1, 100, 0));
		create.getCreateAssetResults().add(asset(2, 50, -1));
		create = roundTrip(create);
		assertEquals(Status.OK, create.getStatus());
		assertAsset(1, 100, 0, create.getCreateAssetResults().get(0));
		assertAsset(2, 50, -1, create.getCreateAssetResults().get(1));

		ChangeAssetMessageResponse change = new ChangeAssetMessageResponse();
		change.setStatus(Status.OK);
		change.setTransactionId(TRANSACTION);
		change.getChangedAssets().add(asset(1, 125, 0));
		change.getChangedAssets().add(asset(2, 40, 0));
		change = roundTrip(change);
		assertArrayEquals(TRANSACTION, change.getTransactionId());
		assertAsset(1, 125, 0, change.getChangedAssets().get(0));
		assertAsset(2, 40, 0, change.getChangedAssets().get(1));

		SetAssetMessageResponse set = new SetAssetMessageResponse();
		set.setTransactionId(TRANSACTION);
		set.getChangedAssets().add(asset(2, 80, 3));
		set = roundTrip(set);
		assertArrayEquals(TRANSACTION, set.getTransactionId());
		assertAsset(2, 80, 3, set.getChangedAssets().get(0));

		FetchAssetMessageResponse fetch = new FetchAssetMessageResponse();
		// A response that is not OK still carries its asset list.
		fetch.setStatus(Status.MISSING_ASSET_TYPE);
		fetch.getAssets().add(asset(1, 9, 0));
		fetch = roundTrip(fetch);
		assertEquals(Status.MISSING_ASSET_TYPE, fetch.getStatus());
		assertAsset(1, 9, 0, fetch.getAssets().get(0));

		LogVO log = new LogVO();
		// autoId and autoTimestamp fill in the id and timestamp that are compared after the read.
		log.autoId();
		log.autoTimestamp();
		log.setAssetId(asset(1, 0, 0).getAssetId());
		log.setTransactionId(TRANSACTION);
		log.setIncrement(25);
		log.setOpeningBalance(100);
		log.setClosingBalance(125);
		log.setDescription("bonus");
		log.setReason(3);
		FetchLogAssetMessageResponse fetchLogs = new FetchLogAssetMessageResponse();
		fetchLogs.getLogs().add(log);
		// An empty LogVO goes second, so its round trip has to keep the reader in step for the
		// count of 2.
		fetchLogs.getLogs().add(new LogVO());
		fetchLogs = roundTrip(fetchLogs);
		assertEquals(2, fetchLogs.getLogs().size());
		LogVO read = fetchLogs.getLogs().get(0);
		assertArrayEquals(log.getId(), read.getId());
		assertArrayEquals(log.getAssetId(), read.getAssetId());
		assertArrayEquals(TRANSACTION, read.getTransactionId());
		assertEquals(List.of(25L, 100L, 125L, log.getTimestamp(), "bonus", 3), List.of(read.getIncrement(),
				read.getOpeningBalance(), read.getClosingBalance(), read.getTimestamp(), read.getDescription(),
				read.getReason()));
	}

	@Test
	void sumResponsesReadTheSumThatWasWritten() throws Exception {
		// Both the total and the per-type map must come back from each of the two sum response
		// types.
		GetSumAssetMessageResponse sum = new GetSumAssetMessageResponse();
		sum.setSum(30);
		sum.setSumByType(Map.of(1, 10L, 2, 20L));
		sum = roundTrip(sum);
		assertEquals(30, sum.getSum());
		assertEquals(Map.of(1, 10L, 2, 20L), sum.getSumByType());

		GetSumAssetNoCacheMessageResponse sumNoCache = new GetSumAssetNoCacheMessageResponse();
		sumNoCache.setSum(30);
		sumNoCache.setSumByType(Map.of(1, 10L, 2, 20L));
		sumNoCache = roundTrip(sumNoCache);
		assertEquals(30, sumNoCache.getSum());
		assertEquals(Map.of(1, 10L, 2, 20L), sumNoCache.getSumByType());
	}
}
