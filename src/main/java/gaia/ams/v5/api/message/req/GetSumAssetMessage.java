/*
 * Asks for a sum over a set of asset type codes, sent as a single nested PuArray of integers.
 * Lombok @Data supplies the accessors, and equality includes the base class fields.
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

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GetSumAssetMessage extends AMSBaseMessage {

    /**
     * A HashSet drops repeated types, so adding 3 twice sends a single 3, and the set has no fixed
     * order.
     */
    private Collection<Integer> types = new HashSet<>();

    @Override
    protected void _read(PuArray pua) {
        PuArray typeArr = pua.remove(0).getPuArray();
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
