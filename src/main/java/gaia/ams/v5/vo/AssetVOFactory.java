/*
 * Hazelcast factory for id 1; it creates an empty AssetVO for type id 1 and returns null for any
 * other type id.
 */
package gaia.ams.v5.vo;

import com.hazelcast.nio.serialization.DataSerializableFactory;
import com.hazelcast.nio.serialization.IdentifiedDataSerializable;

public class AssetVOFactory implements DataSerializableFactory {

	public static final int FACTORY_ID = 0x001;

	@Override
	public IdentifiedDataSerializable create(int typeId) {
		switch (typeId) {
		case AssetVO.SERIALIZABLE_TYPE_ID:
			return new AssetVO();
		default:
			return null;
		}
	}
}
