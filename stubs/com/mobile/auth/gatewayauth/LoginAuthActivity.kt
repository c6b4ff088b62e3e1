/*
 * Stand-in for the phone-number one-tap login SDK's login page: the masked number, the login
 * button, the consent checkbox with the two privacy links, and the registered layouts, each handed
 * to its delegate.
 */
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Builds the page in code from the helper's shared configuration and reports each event as a JSON
 * string: 600001 once shown, 600000 with a token when login is tapped with consent checked, 600002
 * on back, and 700002 or 700003 to the click listener.
 */
class LoginAuthActivity : Activity() {
  private lateinit var helper: PhoneNumberAuthHelper
  private lateinit var checkBox: CheckBox

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    helper = PhoneNumberAuthHelper.instance!!
    helper.page = this
    val config = helper.uiConfig
    requestedOrientation = config.screenOrientation
    val root = FrameLayout(this)
    drawable(config.pageBackgroundPath)?.let { root.setBackgroundResource(it) }
    for (xml in helper.xmlConfigs) {
      val view = LayoutInflater.from(this).inflate(xml.layoutId, root, false)
      root.addView(view)
      xml.delegate?.attach(view)
    }

    val column = LinearLayout(this)
    column.orientation = LinearLayout.VERTICAL
    column.gravity = Gravity.CENTER_HORIZONTAL
    val density = resources.displayMetrics.density
    column.setPadding(0, (config.numFieldOffsetY * density).toInt(), 0, 0)
    val number = TextView(this)
    number.text = helper.maskedNumber()
    number.setTextColor(config.numberColor)
    number.textSize = config.numberSize.toFloat()
    column.addView(number)

    val login = Button(this)
    login.text = config.logBtnText
    login.setTextColor(config.logBtnTextColor)
    login.textSize = config.logBtnTextSize.toFloat()
    drawable(config.logBtnBackgroundPath)?.let { login.setBackgroundResource(it) }
    login.setOnClickListener { onLoginClick() }
    column.addView(login, LinearLayout.LayoutParams((config.logBtnWidth * density).toInt(), (config.logBtnHeight * density).toInt()))

    val privacy = LinearLayout(this)
    privacy.gravity = Gravity.CENTER_VERTICAL
    checkBox = CheckBox(this)
    checkBox.isChecked = config.privacyState
    checkBox.setOnCheckedChangeListener { _, checked ->
      helper.clickListener?.onClick("700003", this, JSONObject().put("isChecked", checked).toString())
    }
    privacy.addView(checkBox)
    for (link in listOfNotNull(config.privacyOne, config.privacyTwo)) {
      val text = TextView(this)
      text.text = link.first
      text.setTextColor(config.privacyLinkColor)
      text.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.second))) }
      privacy.addView(text)
    }
    column.addView(privacy)
    root.addView(column)
    setContentView(root)
    helper.tokenListener.onTokenSuccess(helper.result("600001", "唤起授权页成功"))
  }

  private fun drawable(name: String?): Int? =
    name?.let { resources.getIdentifier(it, "drawable", packageName) }?.takeIf { it != 0 }

  private fun onLoginClick() {
    if (checkBox.isChecked) {
      // The token is made on the device from the SIM operator code and a random UUID, not issued
      // by a carrier.
      helper.tokenListener.onTokenSuccess(helper.result("600000", "获取token成功", helper.newToken()))
    } else {
      helper.clickListener?.onClick("700002", this, JSONObject().put("isChecked", false).toString())
    }
  }

  internal fun setChecked(checked: Boolean) {
    checkBox.isChecked = checked
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    helper.tokenListener.onTokenSuccess(helper.result("600002", "用户取消登录"))
    if (helper.closeReturnBack) finish()
  }

  override fun onDestroy() {
    if (helper.page === this) helper.page = null
    super.onDestroy()
  }
}
