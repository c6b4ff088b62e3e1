/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint: loadReactNative readies React
 * Native for the process; a host starts only after it.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {

  var isLoaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}
