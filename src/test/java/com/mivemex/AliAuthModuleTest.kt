/*
 * Drives the one-tap login module through the bridge's reflective method lookup, inside a
 * Robolectric MainActivity. call() gives back the first item that invoke returns, which is the
 * promise the method settles, so tests can read its value or code. login() sets a SIM, runs init
 * and then login. It then builds the page that the module started from the main activity's next
 * started intent, so tests can tap its views. views() and text() walk a window's tree to find
 * labels, and idle() advances the main looper by 300 ms so posted work and dialogs run.
 */
package com.mivemex

import android.app.Dialog
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaMethodWrapper
import com.facebook.react.bridge.PromiseImpl
import com.mobile.auth.gatewayauth.LoginAuthActivity
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The one-tap login, through AliAuthModule as the host registers it. */
@RunWith(RobolectricTestRunner::class)
class AliAuthModuleTest {
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
  /**
   * The module is taken by name from the host's registry, so every call reaches the instance that
   * the app registered.
   */
  private val module = (main.get().application as ReactApplication).reactHost.nativeModules.getValue("AliAuthModule")

  /**
   * An empty result from invoke gives null, which is why call sites that expect a promise add !!.
   */
  private fun call(method: String, vararg args: Any?): PromiseImpl? =
    JavaMethodWrapper.find(module, method)!!.invoke(JSONArray(args)).firstOrNull() as PromiseImpl?

  private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

  /**
   * Changes the operator on the shadow TelephonyManager; prefetch and login only succeed once it
   * is set.
   */
  private fun sim(operator: String) = shadowOf(main.get().getSystemService(TelephonyManager::class.java)).setSimOperator(operator)

  /** Logs in with a SIM after init and opens the page that the SDK starts. */
  private fun login(agreed: Boolean, hideSocialLogin: Boolean = false): Pair<PromiseImpl, ActivityController<LoginAuthActivity>> {
    // Without a SIM the login rejects LOGIN_FAILED, as
    // aFailedOrDestroyedPageLetsTheNextLoginOpenIt shows, so the SIM and init come first.
    sim("46001")
    call("init", "key")
    val promise = call("login", agreed, "", "", hideSocialLogin)!!
    // Lets the module's posted start of the page run before the started intent is read.
    idle()
    // Building from the started intent gives the page exactly the extras the module put there.
    val page = Robolectric.buildActivity(LoginAuthActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
    idle()
    return promise to page
  }

  /**
   * Depth-first, with each parent before its children; a view that is not a ViewGroup yields only
   * itself.
   */
  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /**
   * first throws when no TextView has exactly this text, which fails the test.
   */
  private fun text(root: View, text: String) = views(root).first { it is TextView && it.text.toString() == text }

  /**
   * Always the dialog shown most recently, so a test keeps its own reference when a newer dialog
   * covers an older one.
   */
  private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

  @Test
  fun prefetchNeedsInitAndAKnownSim() {
    // Before init, checkEnvAvailable is false and prefetch rejects NOT_INIT; after init but with
    // no SIM it rejects PREFETCH_FAILED; with the operator set it resolves the carrier name.
    assertEquals(false, call("checkEnvAvailable")!!.value)
    assertEquals("NOT_INIT", call("prefetch")!!.code)
    call("init", "key")
    assertEquals(true, call("checkEnvAvailable")!!.value)
    assertEquals("PREFETCH_FAILED", call("prefetch")!!.code)
    sim("46001")
    assertEquals("CUCC", call("prefetch")!!.value)
  }

  @Test
  fun loginWithConsentResolvesTheTokenOnTheLoginTap() {
    val (promise, page) = login(agreed = true)
    // hideSocialLogin is false here, so the social footer button is shown.
    assertEquals(View.VISIBLE, page.get().requireViewById<View>(R.id.btn_wechat).visibility)
    text(page.get().window.decorView, "本机号码一键登录").performClick()
    // The resolved token begins with the SIM operator that login() set, followed by a dash.
    assertTrue((promise.value as String).startsWith("46001-"))
    assertTrue(page.get().isFinishing)
  }

  @Test
  fun loginWithoutConsentAsksAndGoesOnOnlyWhenAgreed() {
    val (promise, page) = login(agreed = false)
    text(page.get().window.decorView, "本机号码一键登录").performClick()
    idle()
    // Tapping the refusing button closes the dialog and leaves the promise unsettled, so the same
    // page can be tapped again.
    text(dialog().window!!.decorView, "不同意").performClick()
    assertFalse(promise.isSettled || dialog().isShowing)

    text(page.get().window.decorView, "本机号码一键登录").performClick()
    idle()
    val privacy = dialog()
    // The dialog message is the TextView holding Spanned text; its ClickableSpan over the
    // agreement title opens a second dialog.
    val message = views(privacy.window!!.decorView).filterIsInstance<TextView>().first { it.text is Spanned }
    val spanned = message.text as Spanned
    spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
      .first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == "《用户协议》" }
      .onClick(message)
    idle()
    val web = views(dialog().window!!.decorView).filterIsInstance<WebView>().single()
    assertEquals("file:///android_asset/agreement.html", shadowOf(web).lastLoadedUrl)
    // Only the WebView dialog closes, and privacy still points at the consent dialog underneath.
    dialog().dismiss()

    // Agreeing resumes the pending login, so the original promise resolves with the token.
    text(privacy.window!!.decorView, "同意并继续").performClick()
    idle()
    assertTrue((promise.value as String).startsWith("46001-"))
  }

  @Test
  fun footerButtonsSwitchMethodUnlessHidden() {
    val (promise, page) = login(agreed = true)
    page.get().requireViewById<View>(R.id.btn_wechat).performClick()
    idle()
    // A social button settles the login with a JSON string naming SWITCH_METHOD and the chosen
    // method, not with a token.
    assertEquals("""{"status":"SWITCH_METHOD","method":"WECHAT"}""", promise.value)
    page.pause().stop().destroy()

    val (_, hidden) = login(agreed = true, hideSocialLogin = true)
    // Hiding social login removes the guest button but keeps the SMS button.
    assertEquals(View.GONE, hidden.get().requireViewById<View>(R.id.btn_guest).visibility)
    assertEquals(View.VISIBLE, hidden.get().requireViewById<View>(R.id.btn_sms).visibility)
  }

  @Test
  fun secondLoginAndBackCancel() {
    val (first, page) = login(agreed = true)
    // A second login while one is pending rejects the first with CANCELED; a back press then
    // cancels the second and finishes the page.
    val second = call("login", true, "", "", false)!!
    assertEquals("CANCELED", first.code)
    page.get().onBackPressed()
    assertEquals("CANCELED", second.code)
    assertTrue(page.get().isFinishing)
  }

  @Test
  fun aFailedOrDestroyedPageLetsTheNextLoginOpenIt() {
    call("init", "key")
    // No SIM is set yet, so after idling this login has failed.
    val failed = call("login", true, "", "", false)!!
    idle()
    assertEquals("LOGIN_FAILED", failed.code)
    val (destroyed, page) = login(agreed = true)
    // Destroying the page rejects its pending login, and the next call to login still starts a new
    // page.
    page.pause().stop().destroy()
    assertEquals("ACTIVITY_DESTROYED", destroyed.code)
    call("login", true, "", "", false)
    idle()
    assertNotNull(shadowOf(main.get()).nextStartedActivity)
  }

  @Test
  fun pageClosedUnderAPendingLoginRejectsItAndLoginNeedsAnActivity() {
    val (promise, page) = login(agreed = true)
    // After quitLoginPage and the page's destruction, the pending promise holds
    // ACTIVITY_DESTROYED.
    call("quitLoginPage")
    page.pause().stop().destroy()
    assertEquals("ACTIVITY_DESTROYED", promise.code)

    main.pause().stop().destroy()
    // With the main activity destroyed there is no current activity, so login rejects at once with
    // ACTIVITY_NULL.
    assertEquals("ACTIVITY_NULL", call("login", true, "", "", false)!!.code)
  }
}
