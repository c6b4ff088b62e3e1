/*
 * Stand-in for React Native's ReadableMap: a JavaScript object handed to native code.
 */
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getString(name: String): String?

  fun getDouble(name: String): Double

  fun getBoolean(name: String): Boolean
}
