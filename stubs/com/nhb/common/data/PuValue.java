// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data;

/**
 * One element of a PuArray: a plain value, a byte[], or a nested PuArray or PuObject.
 */
public class PuValue implements PuElement {

	private final Object data;

	public PuValue(Object data) {
		this.data = data;
	}

	@SuppressWarnings("unchecked")
	public <T> T getRaw() {
		return (T) data;
	}

	public int getInteger() {
		return ((Number) data).intValue();
	}

	public long getLong() {
		return ((Number) data).longValue();
	}

	public String getString() {
		return (String) data;
	}

	public boolean getBoolean() {
		return (Boolean) data;
	}

	public PuArray getPuArray() {
		return (PuArray) data;
	}

	@Override
	public String toString() {
		return String.valueOf(data);
	}
}
