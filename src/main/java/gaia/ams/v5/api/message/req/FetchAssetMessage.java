/*
 * Requests the assets of one account, narrowed by asset types and asset ids. Each collection
 * travels as one nested PuArray after the account id, and _read pops the three entries in that
 * order.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class FetchAssetMessage extends AMSBaseMessage {

    @Getter
    @Setter
    private byte[] accountId;

    @Getter
    private final List<Integer> assetTypes = new ArrayList<>(100);

    /**
     * byte[] elements hash by identity, so two arrays with the same bytes are both kept.
     */
    @Getter
    private final Set<byte[]> assetIds = new HashSet<>();

    @Override
    protected void _write(PuArray puArray) {
        puArray.addFrom(this.getAccountId());
        puArray.addFrom(this.assetTypes);
        puArray.addFrom(this.assetIds);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void _read(PuArray puArray) {
        this.setAccountId(puArray.remove(0).getRaw());

        PuArray arr = puArray.remove(0).getPuArray();
        // A null nested array leaves the list untouched; otherwise values are appended to whatever
        // it already holds.
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                assetTypes.add(arr.getInteger(i));
            }
        }

        arr = puArray.remove(0).getPuArray();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                assetIds.add(arr.<byte[]>getRaw(i));
            }
        }
    }

}
