/*
 * Common type for every AMS message, adding nothing beyond PuSerializable.
 */
package gaia.ams.v5.api.message;

import com.nhb.common.serializable.PuSerializable;

public interface AMSMessage extends PuSerializable {

}
