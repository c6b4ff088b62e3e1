/*
 * Stand-in for the WeChat Open SDK's BaseReq: a request to the WeChat app.
 */
package com.tencent.mm.opensdk.modelbase

import android.os.Bundle

abstract class BaseReq {
  var transaction: String? = null

  /** Writes the request's fields as the extras of the intent that goes to WeChat. */
  open fun toBundle(bundle: Bundle) {
    bundle.putString("transaction", transaction)
  }
}
