/*
 * Carries a list of AssetUpdateInfo entries in the PuArray format. _write appends a count and then
 * each info's fields flattened into the same array. _read takes the count off the front and lets
 * AssetUpdateInfo.fromPuArray consume each entry's fields in turn.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.vo.AssetUpdateInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
@Setter
@Getter
public class AssetUpdateMessage extends AMSBaseMessage {

    private List<AssetUpdateInfo> infos;

    @Override
    protected void _write(PuArray puArray) {
        puArray.addFrom(infos.size());
        for (AssetUpdateInfo info : infos) {
            puArray.addAll(info.toPuArray());
        }
    }

    @Override
    protected void _read(PuArray puArray) {
        int size = puArray.remove(0).getInteger();
        // The capacity is clamped to the entries that remain, so a count of -3 gives 0, and a
        // count of 1000000 with 5 entries left gives 5.
        this.infos = new ArrayList<>(Math.max(0, Math.min(size, puArray.size())));
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                AssetUpdateInfo info = AssetUpdateInfo.fromPuArray(puArray);
                this.infos.add(info);
            }
        }
    }
}
