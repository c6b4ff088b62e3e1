/*
 * Stand-in for React Native's JavaMethodWrapper: what the bridge does when JavaScript calls a
 * native module's method. The method is one that JavaScript can call (an @ReactMethod, or a method
 * of a TurboModule spec); its JSON arguments are converted to the parameter types, and a Promise
 * or Callback parameter gets one that records how the native side answered.
 */
package com.facebook.react.bridge

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

class JavaMethodWrapper(private val module: NativeModule, private val method: Method) {

  /** Calls the method; returns the Promise and Callbacks handed to it, in parameter order. */
  fun invoke(args: JSONArray): List<Any> {
    val answers = ArrayList<Any>()
    var next = 0
    val params = method.parameterTypes.map { type ->
      when (type) {
        Promise::class.java -> PromiseImpl().also { answers.add(it) }
        Callback::class.java -> CallbackImpl().also { answers.add(it) }
        else -> convert(args.opt(next++), type)
      }
    }
    require(next >= args.length()) { "${method.name} takes $next arguments, got ${args.length()}" }
    method.invoke(module, *params.toTypedArray())
    return answers
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == ReadableMap::class.java -> JavaOnlyMap.from(value as JSONObject)
    type == ReadableArray::class.java -> JavaOnlyArray.from(value as JSONArray)
    type == String::class.java -> value.toString()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    else -> throw IllegalArgumentException("${method.name}: no conversion to ${type.name}")
  }

  companion object {
    /** The method named [name] that JavaScript can call on [module], or null. */
    @JvmStatic
    fun find(module: NativeModule, name: String): JavaMethodWrapper? =
      module.javaClass.methods
        .firstOrNull { it.name == name && (it.isAnnotationPresent(ReactMethod::class.java) || isSpecMethod(it)) }
        ?.let { JavaMethodWrapper(module, it) }

    private fun isSpecMethod(method: Method): Boolean {
      var type: Class<*>? = method.declaringClass.superclass
      while (type != null) {
        val declared = type.declaredMethods.firstOrNull {
          it.name == method.name && it.parameterTypes.contentEquals(method.parameterTypes)
        }
        if (declared != null && Modifier.isAbstract(declared.modifiers)) return true
        type = type.superclass
      }
      return false
    }
  }
}
