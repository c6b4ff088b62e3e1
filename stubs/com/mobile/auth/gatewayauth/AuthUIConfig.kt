/*
 * Stand-in for the phone-number one-tap login SDK's AuthUIConfig: how the login page looks. The
 * page draws no navigation bar, logo, slogan, toast or status bar of its own, so those settings
 * are taken and not used.
 */
package com.mobile.auth.gatewayauth

import android.content.pm.ActivityInfo
import android.graphics.Color

/**
 * Copies the builder's settings into a fixed page configuration that LoginAuthActivity reads;
 * setters with no field here return the builder unchanged, and sizes and offsets are in dp, which
 * the page multiplies by screen density.
 */
class AuthUIConfig private constructor(b: Builder) {
  val privacyBaseColor = b.privacyBaseColor
  val privacyLinkColor = b.privacyLinkColor
  val privacyState = b.privacyState
  val pageBackgroundPath = b.pageBackgroundPath
  val numberColor = b.numberColor
  val numberSize = b.numberSize
  val numFieldOffsetY = b.numFieldOffsetY
  val logBtnText = b.logBtnText
  val logBtnTextColor = b.logBtnTextColor
  val logBtnTextSize = b.logBtnTextSize
  val logBtnBackgroundPath = b.logBtnBackgroundPath
  val logBtnWidth = b.logBtnWidth
  val logBtnHeight = b.logBtnHeight
  val logBtnOffsetY = b.logBtnOffsetY
  val privacyOne = b.privacyOne
  val privacyTwo = b.privacyTwo
  val privacyOffsetYB = b.privacyOffsetYB
  val screenOrientation = b.screenOrientation

  class Builder {
    internal var privacyBaseColor = Color.GRAY
    internal var privacyLinkColor = Color.BLUE
    internal var privacyState = false
    internal var pageBackgroundPath: String? = null
    internal var numberColor = Color.BLACK
    internal var numberSize = 24
    internal var numFieldOffsetY = 0
    internal var logBtnText = "本机号码一键登录"
    internal var logBtnTextColor = Color.WHITE
    internal var logBtnTextSize = 17
    internal var logBtnBackgroundPath: String? = null
    internal var logBtnWidth = 315
    internal var logBtnHeight = 54
    internal var logBtnOffsetY = 0
    internal var privacyOne: Pair<String, String>? = null
    internal var privacyTwo: Pair<String, String>? = null
    internal var privacyOffsetYB = 0
    internal var screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = apply {
      privacyBaseColor = baseColor
      privacyLinkColor = linkColor
    }

    fun setPrivacyState(checked: Boolean) = apply { privacyState = checked }

    /**
     * This setting is dropped, so tapping login with consent unchecked never brings up a consent
     * dialog; the page only reports code 700002 to the click listener.
     */
    fun setPrivacyAlertIsNeedShow(show: Boolean) = this

    fun setLogBtnToastHidden(hidden: Boolean) = this

    fun setSwitchAccHidden(hidden: Boolean) = this

    fun setNavReturnHidden(hidden: Boolean) = this

    fun setNavHidden(hidden: Boolean) = this

    fun setPageBackgroundPath(name: String) = apply { pageBackgroundPath = name }

    fun setNumberColor(color: Int) = apply { numberColor = color }

    fun setNumberSize(size: Int) = apply { numberSize = size }

    fun setNumFieldOffsetY(dp: Int) = apply { numFieldOffsetY = dp }

    fun setLogBtnText(text: String) = apply { logBtnText = text }

    fun setLogBtnTextColor(color: Int) = apply { logBtnTextColor = color }

    fun setLogBtnTextSize(size: Int) = apply { logBtnTextSize = size }

    fun setLogBtnBackgroundPath(name: String) = apply { logBtnBackgroundPath = name }

    fun setLogBtnWidth(dp: Int) = apply { logBtnWidth = dp }

    fun setLogBtnHeight(dp: Int) = apply { logBtnHeight = dp }

    fun setLogBtnOffsetY(dp: Int) = apply { logBtnOffsetY = dp }

    fun setLogoHidden(hidden: Boolean) = this

    fun setSloganHidden(hidden: Boolean) = this

    fun setAppPrivacyOne(name: String, url: String) = apply { privacyOne = name to url }

    fun setAppPrivacyTwo(name: String, url: String) = apply { privacyTwo = name to url }

    fun setPrivacyOffsetY_B(dp: Int) = apply { privacyOffsetYB = dp }

    fun setStatusBarColor(color: Int) = this

    fun setLightColor(light: Boolean) = this

    fun setStatusBarHidden(hidden: Boolean) = this

    fun setScreenOrientation(orientation: Int) = apply { screenOrientation = orientation }

    fun create() = AuthUIConfig(this)
  }
}
