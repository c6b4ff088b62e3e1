/*
 * Stand-in for the phone-number one-tap login SDK's TokenResultListener: page codes and login
 * results, each a JSON string that TokenRet.fromJson reads.
 */
package com.mobile.auth.gatewayauth

interface TokenResultListener {
  fun onTokenSuccess(s: String)

  fun onTokenFailed(s: String)
}
