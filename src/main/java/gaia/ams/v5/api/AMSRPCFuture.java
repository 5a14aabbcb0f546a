/*
 * Future type whose completed value is an AMS message response.
 */
package gaia.ams.v5.api;

import com.nhb.common.async.BaseRPCFuture;

import gaia.ams.v5.api.message.AMSMessageResponse;

public class AMSRPCFuture extends BaseRPCFuture<AMSMessageResponse> {

}
