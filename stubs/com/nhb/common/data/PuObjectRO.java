// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data;

/**
 * Read access to a PuObject; a missing key gives the default.
 */
public interface PuObjectRO {

	PuObject getPuObject(String key);

	PuObject getPuObject(String key, PuObject defaultValue);

	PuArray getPuArray(String key, PuArray defaultValue);

	String getString(String key);

	String getString(String key, String defaultValue);

	int getInteger(String key, int defaultValue);

	long getLong(String key, long defaultValue);

	boolean getBoolean(String key, boolean defaultValue);

	boolean variableExists(String key);
}
