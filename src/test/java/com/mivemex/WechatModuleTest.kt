/*
 * Tests WeChat login and sharing once the app id is registered and the WeChat package is installed
 * in the shadow PackageManager. Each request goes out as an activity started for the
 * com.tencent.mm package, and sent() reads the next one so tests can check its extras. Login
 * answers come back by building WXEntryActivity with an intent whose extras describe the answer,
 * which settles the promise held in WechatModule.promise. Share promises are read through await,
 * because the work finishes away from the main thread.
 */
package com.mivemex

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.util.Base64
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaMethodWrapper
import com.facebook.react.bridge.PromiseImpl
import com.mivemex.wxapi.WXEntryActivity
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** WeChat sign-in and sharing, through WechatModule as the host registers it. */
@RunWith(RobolectricTestRunner::class)
class WechatModuleTest {
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val app = main.application
  private val module = (app as ReactApplication).reactHost.nativeModules.getValue("WechatModule")

  private fun call(method: String, vararg args: Any?): PromiseImpl? =
    JavaMethodWrapper.find(module, method)!!.invoke(JSONArray(args)).firstOrNull() as PromiseImpl?

  private fun readyWeChat() {
    // Both steps are needed: without registerApp requests reject NOT_INIT, and without the
    // installed package they reject NOT_INSTALLED.
    call("registerApp", "wx123")
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
  }

  /** The request that was sent to the WeChat app. */
  private fun sent(): Intent = shadowOf(app).nextStartedActivity.also { assertEquals("com.tencent.mm", it.`package`) }

  /** A PNG of random pixels, like a photo's detail. */
  private fun png(size: Int = 8): ByteArray = ByteArrayOutputStream().also {
    // Seeding with the size makes each size give the same bytes every run; OR-ing in 0xFF shl 24
    // makes every pixel fully opaque.
    val random = Random(size)
    Bitmap.createBitmap(IntArray(size * size) { random.nextInt() or (0xFF shl 24) }, size, size, Bitmap.Config.ARGB_8888)
      .compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()

  /**
   * The kind extra marks the intent as an auth answer.
   */
  private fun answer(vararg extras: Pair<String, Any>) {
    val intent = Intent(app, WXEntryActivity::class.java).putExtra("kind", "auth")
    // Int values go in through the Int overload, and all other values are cast to String.
    extras.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
    // The entry activity always finishes after handling an answer.
    assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
  }

  @Test
  fun loginIsSettledWhenWeChatAnswersThroughWXEntryActivity() {
    readyWeChat()
    val granted = call("login")!!
    assertEquals("auth", sent().getStringExtra("kind"))
    // An errCode of 0 resolves the login with the code extra.
    answer("errCode" to 0, "code" to "CODE1")
    assertEquals("CODE1", granted.value)
    // The stored promise is cleared, so a later answer cannot settle this login again.
    assertNull(WechatModule.promise)

    val canceled = call("login")!!
    // A nonzero errCode rejects the login, with -2 turned into the string code and errStr as the
    // message.
    answer("errCode" to -2, "errStr" to "user cancel")
    assertEquals("-2", canceled.code)
    assertEquals("user cancel", canceled.message)
  }

  @Test
  fun requestsNeedRegisterAppAndWeChat() {
    // Before registerApp, login rejects NOT_INIT; once registered but with no WeChat installed,
    // sharing rejects NOT_INSTALLED.
    assertEquals("NOT_INIT", call("login")!!.code)
    call("registerApp", "wx123")
    assertEquals("NOT_INSTALLED", call("shareImage", "/x.png")!!.code)
  }

  @Test
  fun shareWebpageSendsTheMessageWithOrWithoutThumbnail() {
    readyWeChat()
    val thumb = File(app.filesDir, "thumb.png").apply { writeBytes(png()) }
    assertEquals(true, await(call("shareWebpage", "T", "D", "file://${thumb.path}", "https://example.com/x")!!).value)
    sent().run {
      assertEquals("webpage", getStringExtra("mediaKind"))
      assertEquals("https://example.com/x", getStringExtra("webpageUrl"))
      assertTrue(getIntExtra("thumbDataSize", 0) > 0)
    }
    // An empty thumbnail string still shares, just with no thumb data.
    assertEquals(true, await(call("shareWebpage", "T", "D", "", "https://example.com/x")!!).value)
    assertEquals(0, sent().getIntExtra("thumbDataSize", -1))
  }

  @Test
  fun shareImageTakesEachSourceAndRejectsBadImages() {
    readyWeChat()
    val bytes = png()
    val file = File(app.filesDir, "image.png").apply { writeBytes(bytes) }
    for (source in listOf("file://${file.path}", file.path, "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))) {
      assertEquals(source, true, await(call("shareImage", source)!!).value)
      assertEquals(bytes.size, sent().getIntExtra("imageDataSize", 0))
    }
    // A 300 by 300 random image is too big for the thumbnail, which is cut down to at most 32768
    // bytes but is never empty.
    val photo = File(app.filesDir, "photo.png").apply { writeBytes(png(300)) }
    assertEquals(true, await(call("shareImage", photo.path)!!).value)
    assertTrue(sent().getIntExtra("thumbDataSize", 0) in 1..32768)
    // An empty base64 payload and a file that is not an image both reject INVALID_IMAGE.
    assertEquals("INVALID_IMAGE", await(call("shareImage", "data:image/png;base64,")!!).code)
    val notImage = File(app.filesDir, "notanimage.png").apply { writeBytes("notanimage".toByteArray()) }
    assertEquals("INVALID_IMAGE", await(call("shareImage", notImage.path)!!).code)
  }

  @Test
  fun shareMiniProgramSendsItsPage() {
    readyWeChat()
    // The mini program's userName and page path go out as extras of a miniProgram message.
    assertEquals(true, await(call("shareMiniProgram", "T", "D", "", "https://example.com", "gh_1", "pages/index", 0)!!).value)
    sent().run {
      assertEquals("miniProgram", getStringExtra("mediaKind"))
      assertEquals("gh_1", getStringExtra("userName"))
      assertEquals("pages/index", getStringExtra("path"))
    }
  }
}
