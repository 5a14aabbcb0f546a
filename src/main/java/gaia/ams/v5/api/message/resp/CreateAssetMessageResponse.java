/*
 * Holds the assets a create request produced, written to a PuArray as a count followed by each
 * asset's entries and read back the same way.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Containing a list of created assets
 */
public class CreateAssetMessageResponse extends AMSBaseMessageResponse {

	private final List<AssetVO> createAssetResults = new ArrayList<>();

	@Override
	protected void __write(PuArray puArray) {
		puArray.addFrom(this.createAssetResults.size());
		for (var asset : this.getCreateAssetResults())
			puArray.addAll(asset.toPuArray());
	}

	@Override
	protected void __read(PuArray puArray) {
		// The leading count sets how many AssetVO reads follow; a count of zero appends nothing.
		var size = puArray.remove(0).getInteger();
		for (var i = 0; i < size; i++) {
			var asset = new AssetVO();
			asset.readPuArray(puArray);
			this.createAssetResults.add(asset);
		}
	}

	public List<AssetVO> getCreateAssetResults() {
		return this.createAssetResults;
	}
}
