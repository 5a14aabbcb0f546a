/*
 * Receiver that the update listener calls once for each asset update info matching its types.
 */
package gaia.ams.v5.api;

import gaia.ams.v5.vo.AssetUpdateInfo;

public interface AssetUpdateCallback {

    void onAssetUpdate(AssetUpdateInfo assetUpdateInfo);
}
