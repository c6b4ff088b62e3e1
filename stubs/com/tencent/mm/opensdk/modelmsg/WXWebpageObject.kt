/*
 * Stand-in for the WeChat Open SDK's WXWebpageObject: a shared web page.
 */
package com.tencent.mm.opensdk.modelmsg

import android.os.Bundle

class WXWebpageObject : WXMediaMessage.IMediaObject {
  var webpageUrl: String? = null

  override fun toBundle(bundle: Bundle) {
    bundle.putString("mediaKind", "webpage")
    bundle.putString("webpageUrl", webpageUrl)
  }
}
