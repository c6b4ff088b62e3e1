/*
 * Stand-in for the WeChat Open SDK's WXAPIFactory (WeChat and its sign-in are not rebuilt here).
 * Its IWXAPI sees WeChat as installed when the package com.tencent.mm is; a request goes to WeChat
 * as an intent for that package carrying the request's fields as extras; WeChat's answer comes
 * back as extras (kind "auth", errCode, errStr, code, state) of an intent for this app.
 */
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth

object WXAPIFactory {
  const val WECHAT_PACKAGE = "com.tencent.mm"

  @JvmStatic
  fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI =
    WXApi(context.applicationContext, appId)

  private class WXApi(private val context: Context, private var appId: String?) : IWXAPI {
    override fun registerApp(appId: String?): Boolean {
      this.appId = appId
      return isWXAppInstalled
    }

    override val isWXAppInstalled: Boolean
      get() = try {
        context.packageManager.getPackageInfo(WECHAT_PACKAGE, 0)
        true
      } catch (e: PackageManager.NameNotFoundException) {
        false
      }

    override fun sendReq(req: BaseReq): Boolean {
      if (!isWXAppInstalled) return false
      val extras = Bundle().apply {
        putString("appId", appId)
        putString("callerPackage", context.packageName)
      }
      req.toBundle(extras)
      context.startActivity(
        Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE).putExtras(extras)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
      return true
    }

    override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
      if (intent.getStringExtra("kind") != "auth") return false
      val resp = SendAuth.Resp().apply {
        errCode = intent.getIntExtra("errCode", 0)
        errStr = intent.getStringExtra("errStr")
        code = intent.getStringExtra("code")
        state = intent.getStringExtra("state")
      }
      handler.onResp(resp)
      return true
    }
  }
}
