// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data.exception;

public class InvalidDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDataException(String message) {
		super(message);
	}
}
