/*
 * Stand-in for the WeChat Open SDK's BaseResp: WeChat's answer to a request.
 */
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
  var errCode: Int = 0
  var errStr: String? = null
}
