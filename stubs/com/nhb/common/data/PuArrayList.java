// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data;

import java.util.ArrayList;
import java.util.Collection;

public class PuArrayList extends ArrayList<PuValue> implements PuArray {

	private static final long serialVersionUID = 1L;

	@Override
	public void addFrom(Object... values) {
		for (Object value : values) {
			if (value instanceof PuValue) {
				add((PuValue) value);
			} else if (value instanceof Collection && !(value instanceof PuArray)) {
				add(new PuValue(fromObject((Collection<?>) value)));
			} else {
				add(new PuValue(value));
			}
		}
	}

	public static PuArrayList fromObject(Collection<?> list) {
		PuArrayList arr = new PuArrayList();
		for (Object value : list) {
			arr.addFrom(value);
		}
		return arr;
	}
}
