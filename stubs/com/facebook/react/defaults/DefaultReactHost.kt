/*
 * Stand-in for React Native's DefaultReactHost: builds the app's ReactHost.
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsBundleFilePath: String? = null,
  ): ReactHost = ReactHost(context, packageList, jsBundleFilePath)
}
