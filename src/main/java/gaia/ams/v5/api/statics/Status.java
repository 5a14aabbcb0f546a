package gaia.ams.v5.api.statics;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Result of a request; the code is what travels on the wire.
 */
@Getter
@AllArgsConstructor
public enum Status {

	OK(0),
	SERVER_NOT_READY(1),
	MISSING_ACCOUNT_ID(2),
	MISSING_ASSET_TYPE(3),
	ASSET_DOES_NOT_EXIST(4);

	private final int code;

	/**
	 * Unknown codes give null.
	 */
	public static Status fromCode(int code) {
		for (Status status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		return null;
	}
}
