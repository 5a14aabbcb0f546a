/*
 * Maps fully qualified request-message class names to ApiType codes through a HashMap that is
 * filled once in the constructor and only read afterwards. The shared instance is built eagerly at
 * class load. The constructor stays public, so any other instance gets its own identical map.
 */
package gaia.ams.v5.utils;

import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.FetchAssetMessage;
import gaia.ams.v5.api.message.req.FetchLogAssetMessage;
import gaia.ams.v5.api.message.req.FetchMultiAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.statics.ApiType;

import java.util.HashMap;
import java.util.Map;

public class ApiTypeMapper {

	private static final ApiTypeMapper _instance = new ApiTypeMapper();

	public static ApiTypeMapper getInstance() {
		return _instance;
	}

	private Map<String, Integer> mapper = new HashMap<>(10);

	public ApiTypeMapper() {
		this.autoRegister();
	}

	private void autoRegister() {
		mapper.put(FetchAssetMessage.class.getName(), ApiType.HZ);
		mapper.put(FetchMultiAssetMessage.class.getName(), ApiType.HZ);

		mapper.put(CreateAssetMessage.class.getName(), ApiType.DIRECT);
		mapper.put(ChangeAssetMessage.class.getName(), ApiType.DIRECT);

		mapper.put(FetchLogAssetMessage.class.getName(), ApiType.LOG);

		mapper.put(GetSumAssetMessage.class.getName(), ApiType.DIRECT);
		mapper.put(SetAssetMessage.class.getName(), ApiType.DIRECT);
		mapper.put(GetSumAssetNoCacheMessage.class.getName(), ApiType.DIRECT);

	}

	/**
	 * Unregistered names give 0, which matches no ApiType constant; this includes simple names and
	 * null. The lookup is exact, so a subclass of a registered message is not found.
	 */
	public int getApiType(String className) {
		Integer type = mapper.get(className);
		return type == null ? 0 : type;
	}
}
