/*
 * Log entry for one balance change, Java-serializable and convertible to a nine-element PuArray
 * and to a hex-keyed PuObject.
 */
package gaia.ams.v5.vo;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuObject;
import com.nhb.common.utils.Converter;
import com.nhb.common.utils.UUIDUtils;

import gaia.ams.v5.api.statics.F;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LogVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] id;
	private byte[] assetId;
	private byte[] transactionId;
	private long increment;
	private long closingBalance;
	private long timestamp;
	private String description;

	private long openingBalance;
	private int reason = 0;

	/**
	 * Replaces any existing id with the bytes of a new random UUID.
	 */
	public void autoId() {
		this.setId(UUIDUtils.uuidToBytes(UUID.randomUUID()));
	}

	/**
	 * Milliseconds since the Unix epoch, read from the system clock.
	 */
	public void autoTimestamp() {
		this.setTimestamp(System.currentTimeMillis());
	}

	/**
	 * Positional layout, from index 0 id through index 8 reason; no field names are stored.
	 */
	public PuArray toPuArray() {
		PuArrayList rs = new PuArrayList();
		rs.addFrom(this.id, this.assetId, this.transactionId, this.increment, this.closingBalance, this.timestamp,
				this.description, this.openingBalance, this.reason);
		return rs;
	}

	/**
	 * Takes the first nine elements off the caller's array in exactly toPuArray's order, so a
	 * change to either method must be mirrored in the other.
	 */
	public static LogVO fromPuArray(PuArray arr) {
		LogVO rs = new LogVO();
		rs.setId(arr.remove(0).getRaw());
		rs.setAssetId(arr.remove(0).getRaw());
		rs.setTransactionId(arr.remove(0).getRaw());
		rs.setIncrement(arr.remove(0).getLong());
		rs.setClosingBalance(arr.remove(0).getLong());
		rs.setTimestamp(arr.remove(0).getLong());
		rs.setDescription(arr.remove(0).getString());
		rs.setOpeningBalance(arr.remove(0).getLong());
		rs.setReason(arr.remove(0).getInteger());
		return rs;
	}

	/**
	 * Byte ids become hex strings, or null when unset. Unlike toPuArray, this form leaves out
	 * reason.
	 */
	public PuObject toPuObjectSimple() {
		PuObject puo = new PuObject();
		puo.set(F.ID, this.hex(this.getId()));
		puo.set(F.ASSET_ID, this.hex(this.getAssetId()));
		puo.set(F.INCREMENT, this.getIncrement());
		puo.set(F.TIMESTAMP, this.getTimestamp());
		puo.set(F.TRANSACTION_ID, this.hex(this.getTransactionId()));
		puo.set(F.DESCRIPTION, this.getDescription());
		puo.set(F.OPENING_BALANCE, this.getOpeningBalance());
		puo.set(F.CLOSING_BALANCE, this.getClosingBalance());
		return puo;
	}

	private String hex(byte[] arr) {
		if (arr != null)
			return Converter.bytesToHex(arr);
		return null;
	}
}
