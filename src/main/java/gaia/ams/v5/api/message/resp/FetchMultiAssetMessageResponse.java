/*
 * Carries a collection of assets, written as a count followed by each asset's entries and read
 * back in that order.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;

/**
 * Containing a list of assets
 */
public class FetchMultiAssetMessageResponse extends AMSBaseMessageResponse {

	@Getter
	private final Collection<AssetVO> assets = new ArrayList<>();

	@Override
	protected void __write(PuArray puArray) {
		puArray.addFrom(this.getAssets().size());
		for (var asset : this.getAssets())
			puArray.addAll(asset.toPuArray());
	}

	@Override
	protected void __read(PuArray puArray) {
		final var size = puArray.remove(0).getInteger();
		for (var i = 0; i < size; i++) {
			var asset = new AssetVO();
			asset.readPuArray(puArray);
			// Adds through the Lombok getter, which returns the field itself, so read assets land
			// in the collection __write iterates.
			this.getAssets().add(asset);
		}
	}
}
