// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class HostAndPort {

	private final String host;
	private final int port;

	/**
	 * Reads "host:port"; white space around it is dropped.
	 */
	public static HostAndPort fromString(String str) {
		String trimmed = str.trim();
		int colon = trimmed.lastIndexOf(':');
		return new HostAndPort(trimmed.substring(0, colon), Integer.parseInt(trimmed.substring(colon + 1)));
	}
}
