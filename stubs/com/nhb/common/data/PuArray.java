// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data;

import java.util.List;

/**
 * An ordered list of PuValues, the layout that messages are written in.
 */
public interface PuArray extends PuElement, List<PuValue> {

	/**
	 * Adds one element per argument; a collection or a PuArray becomes one nested array.
	 */
	void addFrom(Object... values);

	default int getInteger(int index) {
		return get(index).getInteger();
	}

	default long getLong(int index) {
		return get(index).getLong();
	}

	default <T> T getRaw(int index) {
		return get(index).getRaw();
	}
}
