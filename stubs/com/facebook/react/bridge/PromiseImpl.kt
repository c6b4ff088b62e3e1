/*
 * Stand-in for React Native's PromiseImpl: hands what the native side settled a call with back to
 * the JavaScript side, here the host that plays it. The first settlement counts.
 */
package com.facebook.react.bridge

class PromiseImpl : Promise {
  @Volatile
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    isSettled = true
  }

  @Synchronized
  override fun reject(code: String, message: String?) {
    if (isSettled) return
    this.code = code
    this.message = message
    isSettled = true
  }

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)

  override fun reject(code: String, message: String?, throwable: Throwable?) =
    reject(code, message ?: throwable?.message)

  override fun toString(): String = when {
    !isSettled -> "pending"
    code != null -> "reject $code $message"
    else -> "resolve ${JavaOnlyMap.toJson(value)}"
  }
}
