/*
 * Stand-in for the WeChat Open SDK's WXMiniProgramObject: a shared mini program.
 */
package com.tencent.mm.opensdk.modelmsg

import android.os.Bundle

/**
 * Writes the mini program's fields as flat intent extras.
 */
class WXMiniProgramObject : WXMediaMessage.IMediaObject {
  var webpageUrl: String? = null
  var miniprogramType: Int = 0
  var userName: String? = null
  var path: String? = null

  override fun toBundle(bundle: Bundle) {
    bundle.putString("mediaKind", "miniProgram")
    bundle.putString("webpageUrl", webpageUrl)
    bundle.putInt("miniprogramType", miniprogramType)
    bundle.putString("userName", userName)
    bundle.putString("path", path)
  }
}
