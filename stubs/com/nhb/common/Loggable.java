// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Loggable {

	default Logger getLogger() {
		return LoggerFactory.getLogger(getClass());
	}
}
