// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.serializable;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuObjectRO;

public interface PuSerializable {

	void write(PuArray puArray);

	void read(PuArray puArray);

	void read(PuObjectRO puObject);
}
