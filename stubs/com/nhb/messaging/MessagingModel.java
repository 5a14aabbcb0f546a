// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging;

public enum MessagingModel {

	/**
	 * Every consumer gets its own queue bound to the exchange, so each hears every message.
	 */
	PUB_SUB
}
