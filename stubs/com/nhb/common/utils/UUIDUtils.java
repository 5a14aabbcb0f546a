// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDUtils {

	public static byte[] uuidToBytes(UUID uuid) {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
				.array();
	}
}
