// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.vo;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A byte[] that is equal to another by content, for use as a key.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(staticName = "newInstance")
public class ByteArray {

	private final byte[] source;
}
