/*
 * Stand-in for React Native's CallbackImpl: hands the arguments of a native call-back to the
 * JavaScript side, here the host that plays it. A callback may be invoked once.
 */
package com.facebook.react.bridge

class CallbackImpl : Callback {
  @Volatile
  var args: List<Any?>? = null
    private set

  @Synchronized
  override fun invoke(vararg args: Any?) {
    check(this.args == null) { "callback invoked twice" }
    this.args = args.toList()
  }

  override fun toString(): String = args?.let { "callback ${JavaOnlyMap.toJson(it)}" } ?: "pending"
}
