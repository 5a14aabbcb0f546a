// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data;

import com.nhb.common.annotations.Transparent;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values: settings, leader data, and a response's fields.
 */
public class PuObject implements PuObjectRO, PuElement {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public void addAll(PuObject other) {
		values.putAll(other.values);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	public Map<String, Object> toMap() {
		return values;
	}

	@Override
	public boolean variableExists(String key) {
		return values.containsKey(key);
	}

	@Override
	public PuObject getPuObject(String key) {
		return getPuObject(key, null);
	}

	@Override
	public PuObject getPuObject(String key, PuObject defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : fromObject(value);
	}

	@Override
	public PuArray getPuArray(String key, PuArray defaultValue) {
		Object value = values.get(key);
		if (value instanceof Collection && !(value instanceof PuArray)) {
			return PuArrayList.fromObject((Collection<?>) value);
		}
		return value == null ? defaultValue : (PuArray) value;
	}

	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public String getString(String key, String defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : (String) value;
	}

	@Override
	public int getInteger(String key, int defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : ((Number) value).intValue();
	}

	@Override
	public long getLong(String key, long defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : ((Number) value).longValue();
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : (Boolean) value;
	}

	/**
	 * Null gives null and a PuObject itself; a map gives its entries, any other object the values
	 * of its getters that are not marked Transparent.
	 */
	public static PuObject fromObject(Object obj) {
		if (obj == null || obj instanceof PuObject) {
			return (PuObject) obj;
		}
		PuObject rs = new PuObject();
		if (obj instanceof Map) {
			((Map<?, ?>) obj).forEach((key, value) -> rs.set(String.valueOf(key), value));
			return rs;
		}
		for (Method method : obj.getClass().getMethods()) {
			String name = method.getName();
			if (method.getParameterCount() == 0 && name.startsWith("get") && name.length() > 3
					&& !name.equals("getClass") && !method.isAnnotationPresent(Transparent.class)) {
				try {
					rs.set(Character.toLowerCase(name.charAt(3)) + name.substring(4), method.invoke(obj));
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("Cannot read " + name, e);
				}
			}
		}
		return rs;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
