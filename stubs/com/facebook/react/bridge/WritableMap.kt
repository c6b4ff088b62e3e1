/*
 * Stand-in for React Native's WritableMap: a JavaScript object that native code builds.
 */
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)

  fun putBoolean(key: String, value: Boolean)
}
