/*
 * Carries an overall sum and a per-type breakdown, serialized as the sum followed by one nested
 * array of two-element [type, sum] pairs.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GetSumAssetMessageResponse extends AMSBaseMessageResponse {

	private long sum;

	private Map<Integer, Long> sumByType = new HashMap<>();

	@Override
	protected void __write(PuArray puArray) {
		puArray.addFrom(this.sum);
		// HashMap iteration order is unspecified, so pairs may be written in any order; __read
		// puts each into the map and does not rely on that order.
		PuArrayList byTypes = new PuArrayList();
		for (var e : this.sumByType.entrySet())
			byTypes.addFrom(PuArrayList.fromObject(Arrays.asList(e.getKey(), e.getValue())));
		puArray.addFrom(byTypes);
	}

	@Override
	protected void __read(PuArray puArray) {
		sum = puArray.remove(0).getLong();
		PuArray byTypes = puArray.remove(0).getPuArray();
		for (var byType : byTypes) {
			PuArray pair = byType.getPuArray();
			// If a type appears twice in the input, the later pair's sum wins.
			sumByType.put(pair.getInteger(0), pair.getLong(1));
		}
	}
}
