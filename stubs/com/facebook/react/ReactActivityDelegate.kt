/*
 * Stand-in for React Native's ReactActivityDelegate: names the main component and connects its
 * activity with the application's ReactHost.
 */
package com.facebook.react

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {

  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  fun onCreate() {
    checkNotNull(mainComponentName) { "no main component" }
    reactHost.start()
  }

  fun onResume() = reactHost.onHostResume(activity)

  fun onDestroy() = reactHost.onHostDestroy(activity)
}
