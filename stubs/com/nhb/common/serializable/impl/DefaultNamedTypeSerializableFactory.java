// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.serializable.impl;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.serializable.PuSerializable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes a registered object as its name followed by its fields, and reads it back by that name.
 */
public class DefaultNamedTypeSerializableFactory {

	private final Map<String, Class<? extends PuSerializable>> classByName = new ConcurrentHashMap<>();
	private final Map<Class<?>, String> nameByClass = new ConcurrentHashMap<>();

	public void register(String name, Class<? extends PuSerializable> clazz) {
		classByName.put(name, clazz);
		nameByClass.put(clazz, name);
	}

	/**
	 * Null for an object of an unregistered type.
	 */
	public PuArray serialize(PuSerializable obj) {
		String name = nameByClass.get(obj.getClass());
		if (name == null) {
			return null;
		}
		PuArray puArray = new PuArrayList();
		puArray.addFrom(name);
		obj.write(puArray);
		return puArray;
	}

	/**
	 * Consumes the array; null for an unknown name.
	 */
	public PuSerializable deserialize(PuArray puArray) {
		Class<? extends PuSerializable> clazz = classByName.get(puArray.remove(0).getString());
		if (clazz == null) {
			return null;
		}
		try {
			PuSerializable obj = clazz.getDeclaredConstructor().newInstance();
			obj.read(puArray);
			return obj;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + clazz, e);
		}
	}
}
