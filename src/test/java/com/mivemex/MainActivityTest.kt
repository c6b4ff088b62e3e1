/*
 * Builds MainActivity through its whole startup lifecycle and checks the host it exposes: the main
 * component name, the exact set of registered native module names, and that the React context's
 * current activity is this same instance.
 */
package com.mivemex

import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun resumedMainActivityHostsMivemexWithEveryModuleRegistered() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactHost

    assertEquals("mivemex", activity.reactActivityDelegate.mainComponentName)
    // Comparing sets ignores order, but any extra or missing module name fails.
    assertEquals(
      setOf(
        "OtaHotUpdate", "AliAuthModule", "AlipayModule", "WechatModule", "ShortcutModule",
        "AppConfigModule", "BackHelperModule", "Orientation", "LiveCalendarModule",
      ),
      host.nativeModules.keys,
    )
    assertSame(activity, host.reactContext.currentActivity)
  }
}
