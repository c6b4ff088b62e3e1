/*
 * Bridges React Native JavaScript to the WeChat Open SDK for login and for sharing into a chat
 * session. registerApp must run first to set the shared api handle. Every later call checks that
 * handle and whether the WeChat app is installed, and rejects the promise if either check fails.
 * Share calls load, download and encode images on one background thread and wrap a webpage, image
 * or mini program object in a WXMediaMessage. They then move back to the UI queue thread to send
 * the request and settle the promise. Login instead stores its promise in the companion object and
 * sends the auth request without settling it here.
 */
package com.mivemex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WechatModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * One worker thread, so concurrent share calls queue up and run in the order they were made.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Stays null until registerApp runs; the UI runnables force-unwrap it only after checkApi has
   * passed.
   */
  private var api: IWXAPI? = null

  override fun getName(): String {
    return "WechatModule"
  }

  override fun invalidate() {
    executor.shutdown()
  }

  @ReactMethod
  fun registerApp(appId: String) {
    // Calling registerApp again replaces the handle, so later calls use the newest appId.
    api = WXAPIFactory.createWXAPI(reactApplicationContext, appId, true)
    api?.registerApp(appId)
  }

  @ReactMethod
  fun login(promise: Promise) {
    val currentApi = api
    if (currentApi == null) {
      promise.reject("NOT_INIT", "Wechat SDK not initialized. Call registerApp first.")
      return
    }

    if (!currentApi.isWXAppInstalled) {
      promise.reject("NOT_INSTALLED", "Wechat app not installed")
      return
    }

    val req = SendAuth.Req()
    req.scope = "snsapi_userinfo"
    req.state = "mivemex_wechat_login"

    // Stored in the companion object and shared by all instances; a second login before the first
    // settles overwrites the earlier promise, and this method never resolves or rejects it after
    // this point.
    WechatModule.promise = promise

    currentApi.sendReq(req)
  }

  @ReactMethod
  fun shareWebpage(
    title: String,
    description: String,
    thumbUrl: String,
    webpageUrl: String,
    promise: Promise
  ) {
    // checkApi has already rejected when it returns true, so returning here keeps the promise from
    // being settled twice.
    if (checkApi(promise)) return

    executor.execute {
      try {
        // An empty or unreachable thumbUrl yields null, and the share then goes out with no
        // thumbnail instead of failing.
        val thumbBytes = downloadAndCompressThumb(thumbUrl)

        val webPage = WXWebpageObject()
        webPage.webpageUrl = webpageUrl

        val msg = WXMediaMessage()
        msg.mediaObject = webPage
        msg.title = title
        msg.description = description
        if (thumbBytes != null) {
          msg.thumbData = thumbBytes
        }

        val req = SendMessageToWX.Req()
        // Transaction id is the type prefix plus the current epoch milliseconds, so two shares of
        // the same type started in the same millisecond get equal ids.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession

        sendShare(req, promise)
      } catch (e: Exception) {
        reactApplicationContext.runOnUiQueueThread {
          promise.reject("SHARE_FAILED", e.message)
        }
      }
    }
  }

  @ReactMethod
  fun shareImage(imageUrl: String, promise: Promise) {
    if (checkApi(promise)) return

    executor.execute {
      try {
        val imageBytes: ByteArray? = when {
          imageUrl.startsWith("file://") -> {
            val path = imageUrl.substring(7)
            File(path).readBytes()
          }
          imageUrl.startsWith("/") -> {
            File(imageUrl).readBytes()
          }
          imageUrl.startsWith("data:image") -> {
            // Keeps everything after the first comma, which is the Base64 payload of a data URI.
            val base64Str = imageUrl.substringAfter(",")
            Base64.decode(base64Str, Base64.DEFAULT)
          }
          else -> {
            // Any other string is fetched as a URL; downloadBytes returns null on failure, and
            // that null is rejected just below.
            downloadBytes(imageUrl)
          }
        }

        if (imageBytes == null || imageBytes.isEmpty()) {
          reactApplicationContext.runOnUiQueueThread {
            promise.reject("INVALID_IMAGE", "Failed to load image")
          }
          return@execute
        }

        // Decoding checks that the bytes form an image and supplies the thumbnail; the original,
        // undecoded bytes are what gets sent as imageData.
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        if (bitmap == null) {
          reactApplicationContext.runOnUiQueueThread {
            promise.reject("INVALID_IMAGE", "Failed to decode image")
          }
          return@execute
        }

        val imageObject = WXImageObject()
        imageObject.imageData = imageBytes

        val msg = WXMediaMessage()
        msg.mediaObject = imageObject

        // Scales to exactly 150 by 150 whatever the aspect ratio; compressThumb encodes it as JPEG
        // within the 32 KB thumbnail limit, as the other share paths do.
        val thumbBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        msg.thumbData = compressThumb(thumbBitmap)

        val req = SendMessageToWX.Req()
        req.transaction = "img" + System.currentTimeMillis()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession

        sendShare(req, promise)

        bitmap.recycle()
        thumbBitmap.recycle()
      } catch (e: Exception) {
        reactApplicationContext.runOnUiQueueThread {
          promise.reject("SHARE_FAILED", e.message)
        }
      }
    }
  }

  @ReactMethod
  fun shareMiniProgram(
    title: String,
    description: String,
    thumbUrl: String,
    webpageUrl: String,
    userName: String,
    path: String,
    miniProgramType: Int,
    promise: Promise
  ) {
    if (checkApi(promise)) return

    executor.execute {
      try {
        val thumbBytes = downloadAndCompressThumb(thumbUrl)

        val miniProgram = WXMiniProgramObject()
        miniProgram.webpageUrl = webpageUrl
        miniProgram.miniprogramType = miniProgramType
        miniProgram.userName = userName
        miniProgram.path = path

        val msg = WXMediaMessage()
        msg.mediaObject = miniProgram
        msg.title = title
        msg.description = description
        if (thumbBytes != null) {
          msg.thumbData = thumbBytes
        }

        val req = SendMessageToWX.Req()
        req.transaction = "miniProgram" + System.currentTimeMillis()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession

        sendShare(req, promise)
      } catch (e: Exception) {
        reactApplicationContext.runOnUiQueueThread {
          promise.reject("SHARE_FAILED", e.message)
        }
      }
    }
  }

  /**
   * Returns true after rejecting the promise and false when the caller may proceed; runs the same
   * two checks as login.
   */
  private fun checkApi(promise: Promise): Boolean {
    val currentApi = api
    if (currentApi == null) {
      promise.reject("NOT_INIT", "Wechat SDK not initialized. Call registerApp first.")
      return true
    }

    if (!currentApi.isWXAppInstalled) {
      promise.reject("NOT_INSTALLED", "Wechat app not installed")
      return true
    }

    return false
  }

  /**
   * Sending and settling both happen on the UI queue thread; resolving means the SDK took the
   * request, not that the user finished sharing.
   */
  private fun sendShare(req: SendMessageToWX.Req, promise: Promise) {
    reactApplicationContext.runOnUiQueueThread {
      if (api!!.sendReq(req)) promise.resolve(true) else promise.reject("SHARE_FAILED", "Wechat SDK refused the request")
    }
  }

  private fun downloadBytes(url: String): ByteArray? {
    return try {
      val connection = URL(url).openConnection()
      // Connect and read each get 10000 ms; any exception, including a timeout or a malformed URL,
      // becomes null instead of propagating.
      connection.connectTimeout = 10000
      connection.readTimeout = 10000
      connection.getInputStream().use { it.readBytes() }
    } catch (e: Exception) {
      null
    }
  }

  private fun downloadAndCompressThumb(url: String): ByteArray? {
    // An empty url means no thumbnail was requested; bytes that fail to decode also give null.
    if (url.isEmpty()) return null

    val bytes = downloadBytes(url) ?: return null
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null

    val compressed = compressThumb(bitmap)
    bitmap.recycle()
    return compressed
  }

  // Lowers JPEG quality step by step until the thumbnail fits in 32 KB.
  private fun compressThumb(bmp: Bitmap): ByteArray {
    // Tries quality 100, 90 and so on down to 20; after the pass at 20 the quality drops to 10,
    // the loop stops and that last result is returned even if it is still over 32768 bytes.
    var quality = 100
    var result: ByteArray

    do {
      val baos = ByteArrayOutputStream()
      bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
      result = baos.toByteArray()
      baos.close()
      quality -= 10
    } while (result.size > 32768 && quality > 10)

    return result
  }

  companion object {
    /**
     * Pending login promise set by login; a nullable global that outlives any single module
     * instance.
     */
    var promise: Promise? = null
  }
}
