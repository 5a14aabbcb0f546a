/*
 * Response contract: a status, a text message and conversion to a PuElement.
 */
package gaia.ams.v5.api.message;

import com.nhb.common.data.PuElement;

import gaia.ams.v5.api.statics.Status;

public interface AMSMessageResponse extends AMSMessage {

    Status getStatus();

    String getMessage();

    PuElement toPuElement();
}
