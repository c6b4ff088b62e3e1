/*
 * Stand-in for the WeChat Open SDK's SendAuth: the sign-in request and WeChat's answer to it.
 */
package com.tencent.mm.opensdk.modelmsg

import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth {
  class Req : BaseReq() {
    var scope: String? = null
    var state: String? = null

    override fun toBundle(bundle: Bundle) {
      super.toBundle(bundle)
      bundle.putString("kind", "auth")
      bundle.putString("scope", scope)
      bundle.putString("state", state)
    }
  }

  class Resp : BaseResp() {
    var code: String? = null
    var state: String? = null
  }
}
