/*
 * Has the same wire layout as GetSumAssetMessage, a single nested PuArray of integer type codes,
 * and differs from it only in the class.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuValue;

import gaia.ams.v5.api.message.AMSBaseMessage;

import java.util.Collection;
import java.util.HashSet;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString(callSuper = true)
@Data
@EqualsAndHashCode(callSuper = true)
public class GetSumAssetNoCacheMessage extends AMSBaseMessage {
    private Collection<Integer> types = new HashSet<>();

    @Override
    protected void _read(PuArray pua) {
        PuArray typeArr = pua.remove(0).getPuArray();
        // Each nested value is read as an integer and added to the set, so repeated values in the
        // input collapse into one entry.
        for (PuValue type : typeArr) {
            this.types.add(type.getInteger());
        }
    }

    @Override
    protected void _write(PuArray pua) {
        PuArrayList typeArr = new PuArrayList();
        for (Integer type : this.types) {
            typeArr.addFrom(type);
        }
        pua.addFrom(typeArr);
    }
}
