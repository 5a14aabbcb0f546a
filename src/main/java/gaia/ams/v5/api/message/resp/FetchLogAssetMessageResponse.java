package gaia.ams.v5.api.message.resp;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.vo.LogVO;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Containing the logs found for a FetchLogAssetMessage
 */
@Getter
@ToString(callSuper = true)
public class FetchLogAssetMessageResponse extends AMSBaseMessageResponse {

	private final List<LogVO> logs = new ArrayList<>();

	/**
	 * Same layout as the asset lists: count, then each log flattened in order.
	 */
	@Override
	protected void __write(PuArray puArray) {
		puArray.addFrom(this.logs.size());
		for (var log : this.getLogs())
			puArray.addAll(log.toPuArray());
	}

	@Override
	protected void __read(PuArray puArray) {
		final var size = puArray.remove(0).getInteger();
		for (var i = 0; i < size; i++)
			this.logs.add(LogVO.fromPuArray(puArray));
	}
}
