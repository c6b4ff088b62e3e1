/*
 * Exercises four small native modules by looking each one up by its registered name and invoking
 * methods through the bridge's reflective wrapper, all against one Robolectric MainActivity.
 * call() returns whatever invoke yields, so tests read a promise or callback from its first item.
 * Each test checks an effect on the Android side: the constants map, the shadow activity's task
 * flag, requestedOrientation, or the shortcut pinned in ShortcutManager.
 */
package com.mivemex

import android.content.pm.ActivityInfo
import android.content.pm.ShortcutManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.CallbackImpl
import com.facebook.react.bridge.JavaMethodWrapper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppConfig, BackHelper, Orientation and Shortcut, called as the host calls them. */
@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val modules = (activity.application as ReactApplication).reactHost.nativeModules

  private fun call(module: String, method: String, vararg args: Any?): List<Any> =
    JavaMethodWrapper.find(modules.getValue(module), method)!!.invoke(JSONArray(args))

  @Test
  fun appConfigHandsTheChannel() {
    // CHANNEL is read straight from the module's constants, with no method call.
    assertEquals("官网", (modules.getValue("AppConfigModule") as ReactContextBaseJavaModule).constants["CHANNEL"])
  }

  @Test
  fun backHelperMovesTheTaskBack() {
    call("BackHelperModule", "moveTaskToBack")
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun orientationLocksSetTheRequestedOrientation() {
    // The locks run in map order, so each assertion also shows that the previous lock was
    // replaced.
    mapOf(
      "lockToPortrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
      "lockToLandscape" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
      "lockToLandscapeLeft" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
      "lockToLandscapeRight" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
      "lockToPortraitUpsideDown" to ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
      "unlockAllOrientations" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
    ).forEach { (method, orientation) ->
      call("Orientation", method)
      // The method name is the assertion message, so a failure names the lock that went wrong.
      assertEquals(method, orientation, activity.requestedOrientation)
    }
    assertEquals(listOf("PORTRAIT"), (call("Orientation", "getOrientation")[0] as CallbackImpl).args)
    assertEquals(listOf("PORTRAIT"), (call("Orientation", "getDeviceOrientation")[0] as CallbackImpl).args)
    // These two methods take no promise or callback, so invoke yields an empty list for each.
    assertTrue(call("Orientation", "addListener", "change").isEmpty() && call("Orientation", "removeListeners", 1).isEmpty())
  }

  @Test
  fun shortcutPinsMineInThisApp() {
    assertEquals(true, (call("ShortcutModule", "addShortcut")[0] as PromiseImpl).value)
    val shortcut = activity.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
    assertEquals("我的", shortcut.shortLabel)
    assertEquals("mivemex://mine", shortcut.intent!!.dataString)
    assertEquals("com.mivemex", shortcut.intent!!.`package`)
  }

  @Test
  fun shortcutRejectsWithoutPinningOrActivity() {
    shadowOf(activity.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(false)
    assertEquals("NOT_SUPPORTED", (call("ShortcutModule", "addShortcut")[0] as PromiseImpl).code)
    controller.pause().stop().destroy()
    // Pinning is still unsupported at this point, yet the code is ACTIVITY_NULL, so the activity
    // check comes before the support check.
    assertEquals("ACTIVITY_NULL", (call("ShortcutModule", "addShortcut")[0] as PromiseImpl).code)
  }
}
