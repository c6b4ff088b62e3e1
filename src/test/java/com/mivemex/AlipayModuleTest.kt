/*
 * Calls the Alipay module's auth and pay methods by name and reads their promises through await,
 * because the module settles them away from the main thread. A non-empty request resolves to a map
 * with resultStatus 6001 and an empty result. An empty request rejects with the method's own error
 * code. Once the main activity is gone, both methods reject with ACTIVITY_NULL.
 */
package com.mivemex

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaMethodWrapper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Alipay sign-in and payment, through AlipayModule as the host registers it. */
@RunWith(RobolectricTestRunner::class)
class AlipayModuleTest {
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
  /**
   * The module is taken from the registry that the host built, not constructed here.
   */
  private val module = (main.get().application as ReactApplication).reactHost.nativeModules.getValue("AlipayModule")

  /** Calls the method and waits for the SDK's thread to settle its promise. */
  private fun call(method: String, argument: String): PromiseImpl =
    await(JavaMethodWrapper.find(module, method)!!.invoke(JSONArray(listOf(argument)))[0] as PromiseImpl)

  @Test
  fun authAnswersNotSignedIn() {
    val result = call("auth", "app_id=1&scope=auth_user").value as ReadableMap
    assertEquals("6001", result.getString("resultStatus"))
    assertEquals("", result.getString("result"))
  }

  @Test
  fun payAnswersUnpaid() {
    val result = call("pay", "order=1").value as ReadableMap
    assertEquals("6001", result.getString("resultStatus"))
    assertEquals("", result.getString("result"))
  }

  @Test
  fun sdkErrorsRejectWithTheirCodes() {
    assertEquals("AUTH_ERROR", call("auth", "").code)
    assertEquals("PAY_ERROR", call("pay", "").code)
  }

  @Test
  fun noActivityRejectsBoth() {
    // Destroying the activity clears the context's current activity, which both methods check.
    main.pause().stop().destroy()
    assertEquals("ACTIVITY_NULL", call("auth", "a").code)
    assertEquals("ACTIVITY_NULL", call("pay", "o").code)
  }
}
