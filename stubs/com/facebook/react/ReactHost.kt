/*
 * Stand-in for React Native's ReactHost. No JavaScript engine runs on the JVM: the host keeps the
 * package list and the bundle path, creates every package's native modules once, registered under
 * their getName(), and tells their context which activity is current.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(context: Context, val packages: List<ReactPackage>, val jsBundleFilePath: String?) {

  val reactContext = ReactApplicationContext(context)

  private val modules = LinkedHashMap<String, NativeModule>()

  val nativeModules: Map<String, NativeModule>
    get() = modules

  /** Creates the modules on the first call; React Native must have been loaded before. */
  fun start() {
    check(ReactNativeApplicationEntryPoint.isLoaded) { "loadReactNative was not called" }
    if (modules.isNotEmpty()) return
    for (reactPackage in packages) {
      for (module in reactPackage.createNativeModules(reactContext)) {
        modules[module.getName()] = module
      }
    }
  }

  fun onHostResume(activity: Activity) = reactContext.onHostResume(activity)

  fun onHostDestroy(activity: Activity) = reactContext.onHostDestroy(activity)
}
