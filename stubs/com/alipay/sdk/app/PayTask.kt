/*
 * Stand-in for the Alipay SDK's PayTask (payment is not rebuilt here): every payment ends as if
 * the user backed out, unpaid. An empty order is refused.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
  fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
    require(orderInfo.isNotEmpty()) { "orderInfo is empty" }
    return mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
  }
}
