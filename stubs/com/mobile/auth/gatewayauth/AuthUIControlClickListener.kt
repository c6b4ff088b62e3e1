/*
 * Stand-in for the phone-number one-tap login SDK's AuthUIControlClickListener: taps on the login
 * page's controls, by code.
 */
package com.mobile.auth.gatewayauth

import android.content.Context

interface AuthUIControlClickListener {
  fun onClick(code: String, context: Context, jsonString: String?)
}
