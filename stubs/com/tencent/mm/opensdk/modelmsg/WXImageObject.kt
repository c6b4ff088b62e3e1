/*
 * Stand-in for the WeChat Open SDK's WXImageObject: a shared image.
 */
package com.tencent.mm.opensdk.modelmsg

import android.os.Bundle

class WXImageObject : WXMediaMessage.IMediaObject {
  var imageData: ByteArray? = null

  override fun toBundle(bundle: Bundle) {
    bundle.putString("mediaKind", "image")
    bundle.putInt("imageDataSize", imageData?.size ?: 0)
  }
}
