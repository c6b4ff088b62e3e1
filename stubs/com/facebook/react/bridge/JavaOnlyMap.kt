/*
 * Stand-in for React Native's JavaOnlyMap: a map held on the Java side, read from or written as
 * the JSON that JavaScript sees. Like the native maps that React Native hands modules, a getter
 * throws NoSuchKeyException for a key the map lacks.
 */
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun isNull(name: String) = values[name] == null

  override fun getString(name: String) = value(name) as String?

  override fun getDouble(name: String) = (value(name) as Number).toDouble()

  override fun getBoolean(name: String) = value(name) as Boolean

  private fun value(name: String) = if (values.containsKey(name)) values[name] else throw NoSuchKeyException(name)

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun toString() = toJson(this).toString()

  companion object {
    /** JSON of a value handed to JavaScript: maps, arrays, lists, strings, numbers, booleans. */
    @JvmStatic
    fun toJson(value: Any?): Any = when (value) {
      null -> JSONObject.NULL
      is JavaOnlyMap -> JSONObject().apply { value.values.forEach { (k, v) -> put(k, toJson(v)) } }
      is JavaOnlyArray -> toJson(value.items)
      is List<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
      is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value
      else -> value
    }

    /** A JavaScript object, given as JSON, as native code reads it. */
    @JvmStatic
    fun from(json: JSONObject): JavaOnlyMap = JavaOnlyMap().apply {
      json.keys().forEach { key -> values[key] = fromJson(json.get(key)) }
    }

    internal fun fromJson(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> from(value)
      is JSONArray -> JavaOnlyArray.from(value)
      is Number -> value.toDouble()
      else -> value
    }
  }
}
