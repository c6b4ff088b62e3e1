/*
 * Stand-in for React Native's JavaOnlyArray: an array held on the Java side, read from or written
 * as the JSON that JavaScript sees.
 */
package com.facebook.react.bridge

import org.json.JSONArray

class JavaOnlyArray : WritableArray {
  internal val items = ArrayList<Any?>()

  override fun size() = items.size

  override fun getString(index: Int) = items[index] as String?

  override fun pushMap(map: ReadableMap?) {
    items.add(map)
  }

  override fun toString() = JavaOnlyMap.toJson(this).toString()

  companion object {
    @JvmStatic
    fun from(json: JSONArray): JavaOnlyArray = JavaOnlyArray().apply {
      for (i in 0 until json.length()) items.add(JavaOnlyMap.fromJson(json.get(i)))
    }
  }
}
