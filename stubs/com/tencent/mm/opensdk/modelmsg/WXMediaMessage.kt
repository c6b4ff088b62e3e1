/*
 * Stand-in for the WeChat Open SDK's WXMediaMessage: a shared message and its media object.
 */
package com.tencent.mm.opensdk.modelmsg

import android.os.Bundle

class WXMediaMessage {
  var mediaObject: IMediaObject? = null
  var title: String? = null
  var description: String? = null
  var thumbData: ByteArray? = null

  fun toBundle(bundle: Bundle) {
    bundle.putString("title", title)
    bundle.putString("description", description)
    bundle.putInt("thumbDataSize", thumbData?.size ?: 0)
    mediaObject?.toBundle(bundle)
  }

  interface IMediaObject {
    fun toBundle(bundle: Bundle)
  }
}
