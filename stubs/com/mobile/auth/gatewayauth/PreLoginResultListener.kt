/*
 * Stand-in for the phone-number one-tap login SDK's PreLoginResultListener: the outcome of
 * readying the login page, with the carrier.
 */
package com.mobile.auth.gatewayauth

interface PreLoginResultListener {
  fun onTokenSuccess(vendor: String)

  fun onTokenFailed(vendor: String, errorMsg: String)
}
