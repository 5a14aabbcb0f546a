/*
 * Holds fetched assets, serialized as a count then each asset's entries, with getAssetMap offering
 * a lookup by asset type over the same list.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.annotations.Transparent;
import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class FetchAssetMessageResponse extends AMSBaseMessageResponse {

	private final List<AssetVO> assets = new ArrayList<>();

	@Override
	protected void __write(PuArray puArray) {
		puArray.addFrom(this.assets.size());
		for (var asset : this.getAssets())
			puArray.addAll(asset.toPuArray());
	}

	@Override
	protected void __read(PuArray puArray) {
		final var size = puArray.remove(0).getInteger();
		for (var i = 0; i < size; i++) {
			var asset = new AssetVO();
			asset.readPuArray(puArray);
			this.assets.add(asset);
		}
	}
	
	@Transparent
	public Map<Integer, AssetVO> getAssetMap() {
		Map<Integer, AssetVO> map = new HashMap<>();
		// Keyed by asset type, so when two assets share a type the later one in the list replaces
		// the earlier; an empty list yields an empty map.
		if (this.assets != null && this.assets.size() > 0)
			for (AssetVO assetVO : this.assets)
				map.put(assetVO.getAssetType(), assetVO);
		return map;
	}
}
