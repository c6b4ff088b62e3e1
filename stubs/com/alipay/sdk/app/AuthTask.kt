/*
 * Stand-in for the Alipay SDK's AuthTask (payment and sign-in are not rebuilt here): every
 * authorization ends as if the user backed out, unsigned in. An empty request is refused.
 */
package com.alipay.sdk.app

import android.app.Activity

class AuthTask(private val activity: Activity) {
  fun authV2(authInfo: String, isShowLoading: Boolean): Map<String, String> {
    require(authInfo.isNotEmpty()) { "authInfo is empty" }
    return mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
  }
}
