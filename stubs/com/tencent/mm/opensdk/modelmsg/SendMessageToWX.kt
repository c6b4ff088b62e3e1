/*
 * Stand-in for the WeChat Open SDK's SendMessageToWX: a share request.
 */
package com.tencent.mm.opensdk.modelmsg

import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq

/**
 * Flattens a share request into the extras WXAPIFactory sends.
 */
class SendMessageToWX {
  class Req : BaseReq() {
    var message: WXMediaMessage? = null
    var scene: Int = WXSceneSession

    override fun toBundle(bundle: Bundle) {
      super.toBundle(bundle)
      bundle.putString("kind", "message")
      bundle.putInt("scene", scene)
      message?.toBundle(bundle)
    }

    companion object {
      const val WXSceneSession = 0
    }
  }
}
