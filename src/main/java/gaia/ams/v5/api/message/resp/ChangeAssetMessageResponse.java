/*
 * Carries a transaction id and the assets that transaction changed, written into a flat PuArray
 * and read back in the same order: id, asset count, then each asset's entries in turn. Callers add
 * assets through the returned list, and getChangedAssetMap regroups that list by account id.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.annotations.Transparent;
import com.nhb.common.data.PuArray;
import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List of assets changed by the transaction
 */
public class ChangeAssetMessageResponse extends AMSBaseMessageResponse {

	private byte[] transactionId;

	private final List<AssetVO> changedAssets = new ArrayList<>();

	@Override
	protected void __write(PuArray puArray) {
		// The order here must match __read, since the reader takes the id first and then uses the
		// count to know how many assets follow.
		puArray.addFrom(this.transactionId);
		puArray.addFrom(changedAssets.size());
		for (var asset : this.changedAssets) {
			puArray.addAll(asset.toPuArray());
		}
	}

	@Override
	protected void __read(PuArray puArray) {
		// Each remove(0) takes the front entry, so values come off in the order __write added
		// them.
		this.transactionId = puArray.remove(0).getRaw();

		final int numOfAsset = puArray.remove(0).getInteger();
		for (var i = 0; i < numOfAsset; i++) {
			var asset = new AssetVO();
			asset.readPuArray(puArray);
			this.changedAssets.add(asset);
		}
	}

	@Transparent
	public Map<ByteArray, List<AssetVO>> getChangedAssetMap() {
		Map<ByteArray, List<AssetVO>> map = new HashMap<>();
		// Distinct account ids are gathered first so each account gets exactly one list; for
		// assets of accounts A, B, A the map holds A with the first and third assets and B with
		// the second, in list order.
		Set<ByteArray> userIds = new HashSet<>();
		if (this.changedAssets != null && this.changedAssets.size() > 0) {
			
			for (AssetVO assetVO : this.changedAssets) {
				userIds.add(ByteArray.newInstance(assetVO.getAccountId()));
			}

			for (ByteArray userId : userIds) {
				map.put(userId, new ArrayList<AssetVO>());
				for (AssetVO asset : this.changedAssets) {
					ByteArray arrayWrapper = ByteArray.newInstance(asset.getAccountId());
					if (arrayWrapper.equals(userId)) {
						map.get(userId).add(asset);
					}
				}
			}
		}
		// With no changed assets the returned map is empty rather than null.
		return map;
	}

	public byte[] getTransactionId() {
		return transactionId;
	}

	public List<AssetVO> getChangedAssets() {
		return changedAssets;
	}

	public void setTransactionId(byte[] transactionId) {
		this.transactionId = transactionId;
	}
}
