/*
 * Asset balance record that Hazelcast serializes through AssetVOFactory, keyed by a composite
 * assetId. The key and its parts (account id and asset type) are kept consistent lazily. Setting
 * the parts clears assetId, which getAssetId rebuilds on demand. Setting assetId clears
 * extractedAccountAndType, so the parts are split again on the next getter call. Only assetId and
 * balance go through Hazelcast, the PuArray form adds lowerBound, and status travels in neither.
 */
package gaia.ams.v5.vo;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.IdentifiedDataSerializable;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.utils.AmsUtils;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.binary.Hex;

@AllArgsConstructor
@Builder
public class AssetVO implements IdentifiedDataSerializable {

	public static final transient int SERIALIZABLE_TYPE_ID = 0x001;

	/**
	 * True when accountId and assetType reflect the current assetId. The builder default marks
	 * fields passed to the builder as already known.
	 */
	@Builder.Default
	private transient volatile boolean extractedAccountAndType = true;

	@Setter
	@Getter
	private long balance;

	private byte[] assetId;

	private transient int assetType;

	private transient byte[] accountId;

	@Setter
	@Getter
	private Status status;

	@Setter
	@Getter
	@Builder.Default
	private long lowerBound = 0;

	/**
	 * AssetVOFactory uses this before readData fills the key; with the flag false, the parts get
	 * split from the assetId that is read.
	 */
	public AssetVO() {
		this.extractedAccountAndType = false;
	}

	public AssetVO(byte[] accountId, int assetType) {
		this.setAccountIdAndType(accountId, assetType);
	}

	public AssetVO(byte[] accountId, int assetType, long balance) {
		this(accountId, assetType);
		this.setBalance(balance);
	}

	public AssetVO(byte[] accountId, int assetType, long balance, Status status) {
		this(accountId, assetType, balance);
		this.setStatus(status);
	}

	public AssetVO(byte[] accountId, int assetType, long balance, Status status, long lowerBound) {
		this(accountId, assetType, balance, status);
		this.setLowerBound(lowerBound);
	}

	/**
	 * Only records the parts and drops any key built before; the combined key is built later in
	 * getAssetId.
	 */
	public void setAccountIdAndType(byte[] accountId, int type) {
		if (accountId == null) {
			throw new NullPointerException("AccountId cannot be null");
		}
		this.extractedAccountAndType = true;
		this.assetType = type;
		this.accountId = accountId;
		this.assetId = null;
	}

	/**
	 * A 16-byte account id with type 2 yields a 20-byte key, cached until the parts change. With
	 * neither a key nor an account id, it returns null.
	 */
	public byte[] getAssetId() {
		if (this.assetId == null && this.accountId != null) {
			this.assetId = AmsUtils.combineAccountIdAndType(this.accountId, this.assetType);
		}
		return this.assetId;
	}

	public void setAssetId(byte[] assetId) {
		if (assetId == null) {
			throw new NullPointerException("AssetId cannot be null");
		}
		this.assetId = assetId;
		this.extractedAccountAndType = false;
	}

	/**
	 * Needs a non-null assetId of at least 20 bytes; setting the flag caches the result until
	 * setAssetId is called again.
	 */
	private void extractAccountAndType() {
		if (!this.extractedAccountAndType) {
			Object[] objs = AmsUtils.extractAccountIdAndType(this.assetId);
			this.accountId = (byte[]) objs[0];
			this.assetType = (int) objs[1];
			this.extractedAccountAndType = true;
		}
	}

	public byte[] getAccountId() {
		this.extractAccountAndType();
		return this.accountId;
	}

	public int getAssetType() {
		this.extractAccountAndType();
		return this.assetType;
	}

	/**
	 * Uses getAssetId rather than the field, so a key not yet built from the parts still gets
	 * written. The write order must match readData.
	 */
	@Override
	public void writeData(ObjectDataOutput out) throws IOException {
		out.writeByteArray(this.getAssetId());
		out.writeLong(this.getBalance());
	}

	@Override
	public void readData(ObjectDataInput in) throws IOException {
		this.setAssetId(in.readByteArray());
		this.setBalance(in.readLong());
	}

	@Override
	@Deprecated
	public int getFactoryId() {
		return AssetVOFactory.FACTORY_ID;
	}

	@Override
	@Deprecated
	public int getId() {
		return SERIALIZABLE_TYPE_ID;
	}

	public PuArray toPuArray() {
		PuArray arr = new PuArrayList();
		arr.addFrom(this.getAssetId());
		arr.addFrom(this.getBalance());
		arr.addFrom(this.getLowerBound());
		return arr;
	}

	/**
	 * Removes the first three elements from the caller's array in toPuArray order; status is left
	 * untouched.
	 */
	public void readPuArray(PuArray arr) {
		this.setAssetId(arr.remove(0).getRaw());
		this.setBalance(arr.remove(0).getLong());
		this.setLowerBound(arr.remove(0).getLong());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AssetVO(");
		sb.append(Hex.encodeHexString(this.getAccountId())).append(", ");
		sb.append(this.getAssetType()).append(", ");
		sb.append(this.getBalance());
		sb.append(")");
		return sb.toString();
	}
}
