/*
 * Lists assets to create, sending a count and then each asset as three flat entries: account id,
 * asset type and balance.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

@ToString
public class CreateAssetMessage extends AMSBaseMessage {

    @Getter
    private final List<AssetVO> tobeCreatedAssets = new ArrayList<>();

    @Override
    protected void _write(PuArray puArray) {
        puArray.addFrom(tobeCreatedAssets.size());
        for (AssetVO assetVO : this.getTobeCreatedAssets()) {
            puArray.addFrom(assetVO.getAccountId());
            puArray.addFrom(assetVO.getAssetType());
            puArray.addFrom(assetVO.getBalance());
        }
    }

    @Override
    protected void _read(PuArray puArray) {
        int size = puArray.remove(0).getInteger();
        for (int i = 0; i < size; i++) {
            AssetVO vo = new AssetVO();
            // Java evaluates arguments left to right, so the first remove(0) yields the account id
            // and the second the type, which matches the _write order.
            vo.setAccountIdAndType(puArray.remove(0).getRaw(), puArray.remove(0).getInteger());
            vo.setBalance(puArray.remove(0).getLong());
            tobeCreatedAssets.add(vo);
        }
    }
}
