/*
 * Stand-in for the phone-number one-tap login SDK's PhoneNumberAuthHelper (a carrier sign-in
 * service, not served here). It reads the SIM as Android reports it, shows its own page
 * (LoginAuthActivity) and reports page codes and results as JSON strings that TokenRet.fromJson
 * reads.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import org.json.JSONObject
import java.util.UUID

class PhoneNumberAuthHelper private constructor(private val context: Context, internal var tokenListener: TokenResultListener) {
  internal var uiConfig = AuthUIConfig.Builder().create()
  internal val xmlConfigs = mutableListOf<AuthRegisterXmlConfig>()
  internal var clickListener: AuthUIControlClickListener? = null
  internal var closeReturnBack = true
  internal var page: LoginAuthActivity? = null
  private val telephony: TelephonyManager?
    get() = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

  fun setAuthSDKInfo(info: String) {}

  fun setAuthPageUseDayLight(useDayLight: Boolean) {}

  /** The SIM's operator code, or null when there is none. */
  private fun simOperator(): String? = telephony?.simOperator?.takeIf { it.isNotEmpty() }

  /** The carrier of an operator code, as the module's getOperatorTermsUrl reads it. */
  private fun vendorOf(operator: String): String? = when (operator) {
    "46000", "46002", "46004", "46007", "46008" -> "CMCC"
    "46001", "46006", "46009" -> "CUCC"
    "46003", "46005", "46011" -> "CTCC"
    else -> null
  }

  fun checkEnvAvailable(type: Int) {
    val vendor = simOperator()?.let { vendorOf(it) }
    if (vendor != null) {
      tokenListener.onTokenSuccess(result("600024", "终端支持认证: $vendor"))
    } else {
      tokenListener.onTokenFailed(result("600008", "未检测到可用的运营商SIM卡"))
    }
  }

  fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
    val operator = simOperator()
    val vendor = operator?.let { vendorOf(it) }
    when {
      operator == null -> listener.onTokenFailed("", "未检测到SIM卡")
      vendor == null -> listener.onTokenFailed("", "不支持的运营商: $operator")
      else -> listener.onTokenSuccess(vendor)
    }
  }

  fun closeAuthPageReturnBack(returnBack: Boolean) {
    closeReturnBack = returnBack
  }

  fun setAuthUIConfig(config: AuthUIConfig) {
    uiConfig = config
  }

  fun removeAuthRegisterXmlConfig() {
    xmlConfigs.clear()
  }

  fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) {
    xmlConfigs.add(config)
  }

  fun setUIClickListener(listener: AuthUIControlClickListener) {
    clickListener = listener
  }

  /** Opens the login page; the token comes through the listener once the user taps login. */
  fun getLoginToken(from: Context, timeout: Int) {
    if (simOperator() == null) {
      tokenListener.onTokenFailed(result("600008", "未检测到SIM卡"))
      return
    }
    val intent = Intent(from, LoginAuthActivity::class.java)
    if (from !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    from.startActivity(intent)
  }

  fun quitLoginPage() {
    page?.finish()
  }

  fun hideLoginLoading() {}

  fun setProtocolChecked(checked: Boolean) {
    page?.setChecked(checked)
  }

  /** The page's masked number: the SIM's line number, its middle hidden. */
  internal fun maskedNumber(): String {
    val number = try {
      telephony?.line1Number
    } catch (e: SecurityException) {
      null
    }
    return if (number != null && number.length >= 7) number.take(3) + "****" + number.takeLast(4) else "***********"
  }

  /** A token for this request, tied to the SIM's operator. */
  internal fun newToken() = "${simOperator()}-${UUID.randomUUID()}"

  internal fun result(code: String, msg: String, token: String? = null): String =
    JSONObject().put("code", code).put("msg", msg).apply { if (token != null) put("token", token) }.toString()

  companion object {
    internal var instance: PhoneNumberAuthHelper? = null

    @JvmStatic
    fun getInstance(context: Context, listener: TokenResultListener): PhoneNumberAuthHelper {
      val helper = instance?.takeIf { it.context === context.applicationContext }
        ?: PhoneNumberAuthHelper(context.applicationContext, listener)
      helper.tokenListener = listener
      instance = helper
      return helper
    }
  }
}
