/*
 * Reads assets from a Hazelcast map keyed by raw byte[] asset ids and packs them into fetch
 * responses. Both methods collect ids as ByteArray wrappers, unwrap them into byte[] keys and
 * issue one getAll. They mark the response and every returned asset OK when anything was found,
 * and set ASSET_DOES_NOT_EXIST otherwise.
 */
package gaia.ams.v5.api.helper;

import com.hazelcast.core.IMap;
import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.api.message.req.FetchAssetMessage;
import gaia.ams.v5.api.message.req.FetchMultiAssetMessage;
import gaia.ams.v5.api.message.resp.FetchAssetMessageResponse;
import gaia.ams.v5.api.message.resp.FetchMultiAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.utils.AmsUtils;
import gaia.ams.v5.vo.AssetVO;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HzHelper {

    public static FetchAssetMessageResponse fetchAsset(IMap<byte[], AssetVO> assetMap, FetchAssetMessage msg) {

        FetchAssetMessageResponse resp = new FetchAssetMessageResponse();

        Set<ByteArray> ids = new HashSet<>();

        // Explicit asset ids win. The account id and types are consulted only when the id list is
        // null or empty, and then each type yields one combined key, so types {1,2,3} give three
        // keys.
        if (msg.getAssetIds() != null && !msg.getAssetIds().isEmpty()) {
            for (byte[] b : msg.getAssetIds()) {
                ids.add(ByteArray.newInstance(b));
            }
        } else {
            if (msg.getAccountId() == null) {
                resp.setStatus(Status.MISSING_ACCOUNT_ID);
                return resp;
            }
            if (msg.getAssetTypes().isEmpty()) {
                resp.setStatus(Status.MISSING_ASSET_TYPE);
                return resp;
            }
            for (int type : msg.getAssetTypes()) {
                ids.add(ByteArray.newInstance(AmsUtils.combineAccountIdAndType(msg.getAccountId(), type)));
            }
        }

        Set<byte[]> keys = new HashSet<>(ids.size());

        for (ByteArray b : ids) {
            keys.add(b.getSource());
        }

        // getAll returns only the keys present, so a partial hit still counts as success: three
        // keys with one stored asset yield status OK and a single asset.
        Map<byte[], AssetVO> found = assetMap.getAll(keys);

        resp.getAssets().addAll(found.values());

        if (found.size() > 0) {
            resp.setStatus(Status.OK);
            for (AssetVO vo : resp.getAssets()) {
                vo.setStatus(Status.OK);
            }
        } else {
            resp.setStatus(Status.ASSET_DOES_NOT_EXIST);
        }

        return resp;
    }

    public static FetchMultiAssetMessageResponse fetchMultiAsset(IMap<byte[], AssetVO> assetMap, FetchMultiAssetMessage msg) {

        FetchMultiAssetMessageResponse resp = new FetchMultiAssetMessageResponse();

        Set<ByteArray> ids = new HashSet<>();

        // Keys come only from each given asset's id; the request assets' other fields play no part
        // in the lookup.
        for (AssetVO vo : msg.getAssets()) {
            ids.add(ByteArray.newInstance(vo.getAssetId()));
        }

        Set<byte[]> keys = new HashSet<>(ids.size());

        for (ByteArray b : ids) {
            keys.add(b.getSource());
        }

        Map<byte[], AssetVO> found = assetMap.getAll(keys);

        resp.getAssets().addAll(found.values());

        if (found.size() > 0) {
            resp.setStatus(Status.OK);
            for (AssetVO vo : resp.getAssets()) {
                vo.setStatus(Status.OK);
            }
        } else {
            resp.setStatus(Status.ASSET_DOES_NOT_EXIST);
        }

        return resp;
    }
}
