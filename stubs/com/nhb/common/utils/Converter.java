// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.utils;

import org.apache.commons.codec.binary.Hex;

public class Converter {

	public static String bytesToHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}
}
