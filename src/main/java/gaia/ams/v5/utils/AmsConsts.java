/*
 * Shared names and sizes; ID_KEY_LENGTH is 16 + 4 = 20 bytes.
 */
package gaia.ams.v5.utils;

public interface AmsConsts {

	String HAZELCAST_ASSET_VALUES_MAP = "gaia.ams5.assets";

	int UUID_BYTES = 16;
	int ID_KEY_LENGTH = UUID_BYTES + Integer.BYTES;

	String ASSET_UPDATE_TOPIC = "gaia.ams5.asset.update";
}
