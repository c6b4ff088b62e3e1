/*
 * Stand-in for the phone-number one-tap login SDK's TokenRet: a result read from its JSON string.
 */
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(val code: String?, val msg: String?, val token: String?) {
  companion object {
    @JvmStatic
    fun fromJson(json: String): TokenRet {
      val o = JSONObject(json)
      return TokenRet(o.optString("code", null), o.optString("msg", null), o.optString("token", null))
    }
  }
}
