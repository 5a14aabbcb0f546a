/*
 * Holds one asset change and moves it to and from a five-element PuArray. Only assetId, balance,
 * delta, reason and version travel. On read, accountId and assetType are rebuilt by splitting
 * assetId into its 16-byte account id and four-byte type.
 */
package gaia.ams.v5.vo;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.utils.AmsUtils;

public class AssetUpdateInfo {

	private byte[] assetId;
	private long balance;
	private long delta;
	private int reason;
	private long version;

	private byte[] accountId;
	private int assetType;

	public PuArray toPuArray() {
		PuArray arr = new PuArrayList();
		arr.addFrom(assetId);
		arr.addFrom(balance);
		arr.addFrom(delta);
		arr.addFrom(reason);
		arr.addFrom(version);
		return arr;
	}

	/**
	 * Consumes the first five elements of the caller's array via remove(0), so the order must
	 * match toPuArray and the array is left shorter. It also needs an assetId of at least 20 bytes
	 * for the split.
	 */
	public static AssetUpdateInfo fromPuArray(PuArray arr) {
		AssetUpdateInfo info = new AssetUpdateInfo();
		info.setAssetId(arr.remove(0).getRaw());
		info.setBalance(arr.remove(0).getLong());
		info.setDelta(arr.remove(0).getLong());
		info.setReason(arr.remove(0).getInteger());
		info.setVersion(arr.remove(0).getLong());

		// Without this split the two derived fields stay null and 0, because setAssetId does not
		// fill them.
		Object[] objs = AmsUtils.extractAccountIdAndType(info.getAssetId());
		info.setAccountId((byte[]) objs[0]);
		info.setAssetType((int) objs[1]);
		return info;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AssetUpdateInfo(");
		sb.append("assetId=").append(AmsUtils.base64(assetId));
		sb.append(",assetType=").append(assetType);
		sb.append(",balance=").append(balance);
		sb.append(",delta=").append(delta);
		sb.append(",reason=").append(reason);
		sb.append(",version=").append(version);
		sb.append(")");
		return sb.toString();
	}

	public byte[] getAssetId() {
		return assetId;
	}

	public long getBalance() {
		return balance;
	}

	public long getDelta() {
		return delta;
	}

	public int getReason() {
		return reason;
	}

	public long getVersion() {
		return version;
	}

	public byte[] getAccountId() {
		return accountId;
	}

	public int getAssetType() {
		return assetType;
	}

	public void setAssetId(byte[] assetId) {
		this.assetId = assetId;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

	public void setDelta(long delta) {
		this.delta = delta;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setAccountId(byte[] accountId) {
		this.accountId = accountId;
	}

	public void setAssetType(int assetType) {
		this.assetType = assetType;
	}
}
