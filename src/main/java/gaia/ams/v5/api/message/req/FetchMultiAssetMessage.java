/*
 * Requests several assets at once, with a flag that also asks for their asset info. Each AssetVO
 * is flattened into the outer array, so _read has AssetVO.readPuArray consume its fields in place
 * and reads the trailing flag only after all of them.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.vo.AssetVO;

import java.util.Collection;
import java.util.LinkedList;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class FetchMultiAssetMessage extends AMSBaseMessage {

    @Getter
    private final Collection<AssetVO> assets = new LinkedList<>();

    @Setter
    @Getter
    private boolean alsoGetAssetInfo = false;

    @Override
    protected void _write(PuArray puArray) {
        puArray.addFrom(getAssets().size());
        for (AssetVO vo : getAssets()) {
            puArray.addAll(vo.toPuArray());
        }
        puArray.addFrom(this.isAlsoGetAssetInfo());
    }

    @Override
    protected void _read(PuArray puArray) {
        // Unlike ChangeAssetMessage, assets are not nested here, so any change to either side's
        // layout shifts every later entry.
        int size = puArray.remove(0).getInteger();
        for (int i = 0; i < size; i++) {
            AssetVO vo = new AssetVO();
            vo.readPuArray(puArray);
            this.getAssets().add(vo);
        }
        this.setAlsoGetAssetInfo(puArray.remove(0).getBoolean());
    }
}
