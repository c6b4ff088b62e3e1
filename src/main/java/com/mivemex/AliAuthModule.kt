/*
 * Exposes a React Native module that drives a one-tap phone-number login SDK. init builds the
 * shared PhoneNumberAuthHelper with a token listener. prefetch warms the auth page and records the
 * carrier. login sets the page's look, footer layout and click listener, then asks for a token on
 * the main thread. One pending Promise, loginPromise, carries each attempt and is settled by SDK
 * result codes, by a switch to another sign-in method, or by destruction of the auth activity.
 * When consent is missing, a hand-built privacy dialog shows links that open full-screen WebView
 * dialogs, and agreeing re-runs the blocked action; init must run before the other bridge methods
 * do real work.
 */
package com.mivemex

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import org.json.JSONObject

/**
 * Holds one helper and at most one stored login promise for the whole module; the fields below are
 * written from bridge calls, SDK callbacks and main-thread click handlers.
 */
class AliAuthModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val TAG = "AliAuthModule"
    
    /**
     * Created by init and null until then. checkEnvAvailable resolves false, prefetch and login
     * reject with NOT_INIT, and the other calls use ?. so they do nothing.
     */
    private var authHelper: PhoneNumberAuthHelper? = null
    /**
     * Promise of the login in progress. resolveLogin and rejectLogin null it before settling, so a
     * later callback finds null and does nothing; a new login call rejects and replaces it.
     */
    private var loginPromise: Promise? = null
    /**
     * Last resumed activity, kept by the lifecycle callback. Dialogs prefer it over the React
     * activity so they appear on whatever screen is in front, including the auth page.
     */
    private var topActivity: Activity? = null
    /**
     * Main-thread handler; dialog building, toasts, getLoginToken and the delayed follow-ups all
     * run through it, so callers on other threads never touch views directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Carrier name reported by a successful prefetch and read by getOperatorTermsUrl; it stays
     * null if prefetch never succeeded.
     */
    private var currentVendor: String? = null
    /**
     * Guards login against opening the page twice. It is set true in login and reset where this
     * class calls quitLoginPage: resolveLogin, rejectLogin, proceedWithCustomMethod and the bridge
     * quitLoginPage, and when the auth page is destroyed.
     */
    private var isAuthPageOpen: Boolean = false
    
    // 记录用户是否已同意隐私条款（用于在自定义方式点击时判断）
    private var hasUserAgreed: Boolean = false
    /**
     * Set synchronously before the post, so two quick triggers still open one dialog; only the
     * dialog's dismiss listener clears it.
     */
    private var isPrivacyDialogShowing: Boolean = false  // 防止重复显示弹窗

    /**
     * Registered on the Application, so every activity in the process reports its lifecycle here,
     * including the SDK's own auth page; invalidate unregisters it.
     */
    private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks

    init {
        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            // Each resume overwrites the field, so it names whichever activity came to the front
            // last.
            override fun onActivityResumed(activity: Activity) {
                topActivity = activity
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // 监听授权页销毁：如果 Promise 仍未结束，说明用户通过其他方式销毁了 Activity
                if (activity.javaClass.simpleName == "LoginAuthActivity") {
                    Log.w(TAG, "LoginAuthActivity destroyed!")
                    // The match uses the simple class name only. Rejection goes straight to the
                    // promise rather than through rejectLogin, so quitLoginPage is not called on a
                    // page already gone; the page is marked closed so the next login opens it.
                    isAuthPageOpen = false
                    loginPromise?.let {
                        Log.w(TAG, "LoginAuthActivity destroyed while promise pending, rejecting promise")
                        // Any exception from reject is swallowed so the field below is still
                        // cleared.
                        try {
                            it.reject("ACTIVITY_DESTROYED", "授权页被系统销毁")
                        } catch (e: Exception) {}
                        loginPromise = null
                    }
                }
                // Clears the reference only when the destroyed activity is the one held, so a
                // newer resumed activity is kept.
                if (topActivity == activity) {
                    topActivity = null
                }
            }
        }
        (reactContext.applicationContext as Application).registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun invalidate() {
        (reactApplicationContext.applicationContext as Application).unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Links used on the auth page and in the privacy dialog. They default to bundled asset pages,
     * and login replaces them when it receives non-empty URLs, so later dialogs reuse the last
     * values passed.
     */
    var currentAgreementUrl = "file:///android_asset/agreement.html"
    var currentPrivacyUrl = "file:///android_asset/privacy.html"

    // 兜底方案：动态获取运营商《认证服务条款》 (原生 H5 链接)
    private fun getOperatorTermsUrl(activity: Activity): String {
        // Upper-cased so the English checks ignore case. When prefetch never succeeded this is
        // empty, no branch matches, and the SIM check below decides.
        val vendor = currentVendor?.uppercase() ?: ""
        
        // 优先根据 vendor 判断
        if (vendor.contains("UNICOM") || vendor.contains("CUCC") || vendor.contains("联通")) {
            return "https://msv6.wosms.cn/html/oauth/protocol2.html"
        } else if (vendor.contains("TELECOM") || vendor.contains("CTCC") || vendor.contains("电信")) {
            return "https://e.189.cn/sdk/agreement/detail.do?hidetop=true"
        } else if (vendor.contains("MOBILE") || vendor.contains("CMCC") || vendor.contains("移动")) {
            return "https://wap.cmpassport.com/resources/html/contract.html"
        }
        
        // 兜底：根据 SIM 卡判断
        try {
            // The as? cast yields null instead of throwing when the service has another type;
            // simOperator is then null and the code falls through to the default.
            val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simOperator = telephonyManager?.simOperator
            // simOperator is the SIM's numeric operator code; when it is empty, for example with
            // no SIM, the default below is returned.
            if (!simOperator.isNullOrEmpty()) {
                // The two listed code sets pick the first two links; any other non-empty code, an
                // unknown carrier included, gets the third.
                return when (simOperator) {
                    "46001", "46006", "46009" -> "https://msv6.wosms.cn/html/oauth/protocol2.html"  // 联通
                    "46003", "46005", "46011" -> "https://e.189.cn/sdk/agreement/detail.do?hidetop=true"  // 电信
                    else -> "https://wap.cmpassport.com/resources/html/contract.html"  // 移动或默认
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getOperatorTermsUrl error", e)
        }
        
        // Reached when the vendor matched nothing and the SIM code was empty or reading it threw.
        return "https://wap.cmpassport.com/resources/html/contract.html"
    }


    override fun getName(): String {
        return "AliAuthModule"
    }

    /**
     * Settles the pending login with the token and closes the auth page. It is synchronized with
     * rejectLogin so two racing SDK callbacks cannot both take the same promise: the field is
     * nulled first, so only the first caller acts.
     */
    @Synchronized
    private fun resolveLogin(token: String) {
        loginPromise?.let {
            loginPromise = null
            Log.i(TAG, "resolveLogin: token obtained, dismissing auth page")
            // Errors from quitLoginPage are swallowed so the promise is still resolved.
            try {
                isAuthPageOpen = false
                authHelper?.quitLoginPage()
            } catch (e: Exception) {}
            it.resolve(token)
        }
    }
    
    /**
     * Counterpart of resolveLogin for failures: it takes and clears the promise, closes the page,
     * then rejects with the given code. With no pending promise it does nothing, so late callbacks
     * after a switch or cancel are ignored.
     */
    @Synchronized
    private fun rejectLogin(code: String, message: String) {
        loginPromise?.let {
            loginPromise = null
            Log.w(TAG, "rejectLogin: code=$code, message=$message")
            try {
                isAuthPageOpen = false
                authHelper?.quitLoginPage()
            } catch (e: Exception) {}
            it.reject(code, message)
        }
    }

    /**
     * Converts dp to pixels using the app's density and rounds to nearest; at density 2.75, 16 dp
     * gives 16*2.75+0.5 = 44.5, which truncates to 44.
     */
    private fun dpToPx(dp: Int): Int {
        val resources = reactApplicationContext.resources
        val density = resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Builds the shared helper, installs the listener that maps SDK result codes onto the login
     * promise, and passes the license unchanged. It resolves true as soon as these calls return
     * without throwing and does not wait for any SDK check.
     */
    @ReactMethod
    fun init(license: String, promise: Promise) {
        try {
            Log.i(TAG, "init() called")

            // 初始化授权 SDK helper
            authHelper = PhoneNumberAuthHelper.getInstance(reactApplicationContext, object : TokenResultListener {
                // The SDK reports many statuses through this path as a JSON string, not only
                // tokens; the code field decides whether the login promise is resolved, rejected
                // or left pending.
                override fun onTokenSuccess(s: String) {
                    Log.d(TAG, "onTokenSuccess raw result received")
                    try {
                        val tokenRet = TokenRet.fromJson(s)
                        Log.i(TAG, "onTokenSuccess code=${tokenRet.code}, msg=${tokenRet.msg}")
                        // 600000 resolves with the token, or an empty string if none is present.
                        // 600002, 600004, 600005 and 600007 reject with the labels shown. The
                        // informational codes, 600001 included, only log and keep the promise
                        // pending.
                        when (tokenRet.code) {
                            "600000" -> resolveLogin(tokenRet.token ?: "")
                            "600002" -> rejectLogin("CANCELED", "用户取消登录 (${tokenRet.code})")
                            "600004" -> rejectLogin("SWITCH_LOGIN", "用户选择其他方式登录 (${tokenRet.code})")
                            "600005" -> rejectLogin("CUSTOM_ACTION", "用户点击自定义按钮 (${tokenRet.code})")
                            "600007" -> rejectLogin("CANCELED", "用户关闭授权页 (${tokenRet.code})")
                            "600010" -> Log.i(TAG, "Token acquisition in progress...")
                            "600011" -> Log.i(TAG, "Token request completed: ${tokenRet.msg}")
                            "600012" -> Log.i(TAG, "Operator config info (600012): ${tokenRet.msg}")
                            "600024" -> Log.i(TAG, "Terminal environment supports auth (600024): ${tokenRet.msg}")
                            "600001" -> Log.i(TAG, "Authorization page successfully displayed.")
                            else -> {
                                // Any other code keeps both the auth page and the pending promise,
                                // hides the SDK loading indicator and toasts the message on the
                                // main thread, so the user can retry on the same page.
                                Log.e(TAG, "Token result error (keeping page open): ${tokenRet.msg} (${tokenRet.code})")
                                authHelper?.hideLoginLoading()
                                mainHandler.post {
                                    Toast.makeText(reactApplicationContext, "${tokenRet.msg}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A result that cannot be parsed is only logged, and the promise stays
                        // pending.
                        Log.e(TAG, "Parsing token result error", e)
                    }
                }


                // Hides the loading indicator, toasts the SDK message and rejects the pending
                // login, which also closes the page so the next login opens it again.
                override fun onTokenFailed(s: String) {
                    Log.e(TAG, "onTokenFailed raw: $s")
                    try {
                        val tokenRet = TokenRet.fromJson(s)
                        Log.e(TAG, "onTokenFailed code=${tokenRet.code}, msg=${tokenRet.msg}")
                        authHelper?.hideLoginLoading()
                        mainHandler.post {
                            Toast.makeText(reactApplicationContext, "${tokenRet.msg}", Toast.LENGTH_SHORT).show()
                        }
                        rejectLogin("LOGIN_FAILED", "${tokenRet.msg} (${tokenRet.code})")
                    } catch (e: Exception) {
                        Log.e(TAG, "Unknown token failure", e)
                    }
                }
            })

            // The license goes to the SDK as given; init resolves right after, whether or not the
            // SDK accepts it later.
            authHelper?.setAuthSDKInfo(license)
            authHelper?.setAuthPageUseDayLight(false)

            Log.i(TAG, "init() completed successfully")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "init() error", e)
            promise.reject("INIT_ERROR", e.message)
        }
    }

    /**
     * Resolves false only when init has not run or the SDK call throws; otherwise it resolves true
     * at once. The SDK's reply to checkEnvAvailable(2) comes back through the token listener
     * registered in init and never reaches this promise.
     */
    @ReactMethod
    fun checkEnvAvailable(promise: Promise) {
        Log.i(TAG, "checkEnvAvailable() called")
        if (authHelper == null) {
            Log.w(TAG, "checkEnvAvailable: authHelper is null")
            promise.resolve(false)
            return
        }
        try {
            authHelper?.checkEnvAvailable(2)
            
            // 这里直接返回 true，真正的检查逻辑在 prefetch 中。
            Log.i(TAG, "checkEnvAvailable: called SDK check, resolving true (actual check via prefetch)")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "checkEnvAvailable error", e)
            promise.resolve(false)
        }
    }

    /**
     * Asks the SDK to preload the auth page with a 5000 ms timeout and resolves with the carrier
     * name it reports. It rejects with NOT_INIT before init, or with PREFETCH_FAILED and the SDK's
     * message.
     */
    @ReactMethod
    fun prefetch(promise: Promise) {
        Log.i(TAG, "prefetch() called")
        val helper = authHelper
        if (helper == null) {
            promise.reject("NOT_INIT", "SDK not initialized")
            return
        }
        helper.accelerateLoginPage(5000, object : PreLoginResultListener {
            override fun onTokenSuccess(vendor: String) {
                Log.i(TAG, "prefetch success: vendor=$vendor")
                // Stored so getOperatorTermsUrl can choose the carrier link without reading the
                // SIM.
                currentVendor = vendor
                promise.resolve(vendor)
            }

            override fun onTokenFailed(vendor: String, errorMsg: String) {
                Log.e(TAG, "prefetch failed: vendor=$vendor, error=$errorMsg")
                promise.reject("PREFETCH_FAILED", errorMsg)
            }
        })
    }

    /**
     * Opens the one-tap page and returns its outcome through promise: a token string on success, a
     * JSON string with status SWITCH_METHOD when another method is picked, or a rejection. agreed
     * presets the checkbox and hasUserAgreed, and hideSocialLogin hides the guest, wechat and
     * alipay entries. Setup runs before getLoginToken is posted and is skipped when a page is
     * already open.
     */
    @ReactMethod
    fun login(agreed: Boolean, agreementUrl: String?, privacyUrl: String?, hideSocialLogin: Boolean, promise: Promise) {
        Log.i(TAG, "login() called with agreed=$agreed, agreementUrl=$agreementUrl, privacyUrl=$privacyUrl, hideSocialLogin=$hideSocialLogin")
        // The React activity is the one getLoginToken launches the auth page from.
        val currentActivity = reactApplicationContext.currentActivity
        if (currentActivity == null) {
            Log.e(TAG, "login: currentActivity is null")
            promise.reject("ACTIVITY_NULL", "Current activity is null")
            return
        }

        if (authHelper == null) {
            Log.e(TAG, "login: authHelper is null, SDK not initialized")
            promise.reject("NOT_INIT", "SDK not initialized. Call init() first.")
            return
        }

        // 处理隐私链接，如果没有传则使用本地链接，并添加时间戳强制刷新
        if (!agreementUrl.isNullOrEmpty()) {
            // Appends a _t millisecond parameter: a.html becomes a.html?_t=<ms>, and a.html?x=1
            // becomes a.html?x=1&_t=<ms>. A URL already containing _t= is kept as is, and null or
            // empty input leaves the previous value in place.
            val separator = if (agreementUrl.contains("?")) "&" else "?"
            currentAgreementUrl = if (!agreementUrl.contains("_t=")) "$agreementUrl${separator}_t=${System.currentTimeMillis()}" else agreementUrl
        }
        if (!privacyUrl.isNullOrEmpty()) {
            val separator = if (privacyUrl.contains("?")) "&" else "?"
            currentPrivacyUrl = if (!privacyUrl.contains("_t=")) "$privacyUrl${separator}_t=${System.currentTimeMillis()}" else privacyUrl
        }

        // 有旧的 promise，先 reject 旧的
        loginPromise?.let {
            // The earlier caller is rejected with CANCELED, but the page is not quit, so an open
            // page goes on to serve the new promise.
            Log.w(TAG, "login: canceling previous pending loginPromise")
            try { it.reject("CANCELED", "New login request initiated") } catch (e: Exception) {}
        }
        
        // From here the new caller owns the outcome; every settle path reads this field.
        loginPromise = promise
        
        // 同步记录隐私同意状态
        hasUserAgreed = agreed

        // 如果授权页已经打开，则不再执行 UI 配置和 getLoginToken，防止重复拉起
        if (isAuthPageOpen) {
            // The open page keeps its earlier setup. Its listeners read loginPromise and
            // hasUserAgreed when events fire, so the new values apply, but the footer's
            // hideSocialLogin choice and the links on the page itself stay as first configured.
            Log.i(TAG, "Auth page is already open, skipping SDK initialize and just updating promise")
            return
        }
        // Set before any setup, so a login call arriving later returns at the check above.
        isAuthPageOpen = true

        // --- 参数配置 (确保进入 Activity 前配置完成) ---
        val screenHeightDp = (reactApplicationContext.resources.displayMetrics.heightPixels / reactApplicationContext.resources.displayMetrics.density).toInt()
        // Top spacing in dp chosen from screen height: under 650 gives 35, under 750 gives 45, and
        // anything taller gets 8 percent, so 800 dp gives 64. The number field sits 140 below that
        // and the button 186 below, so at 800 dp they land at 204 and 250.
        val logBtnMarginPt = if (screenHeightDp < 650) 35 else if (screenHeightDp < 750) 45 else (screenHeightDp * 0.08).toInt()
        val sloganOffsetY = logBtnMarginPt + 140
        val logBtnOffsetY = logBtnMarginPt + 186

        // Each SDK setup step has its own try, so a failure in one is logged and the page is still
        // requested.
        try {
            // 关闭授权页时返回 Activity
            authHelper?.closeAuthPageReturnBack(true)

            // The SDK's own consent popup is off, and the click listener below handles code 700002
            // instead. The navigation bar, logo and slogan are hidden, the number and button use
            // the offsets above, the checkbox starts as agreed, and the page is locked to
            // portrait.
            val uiConfig = AuthUIConfig.Builder()
                .setAppPrivacyColor(Color.parseColor("#666666"), Color.parseColor("#FF7E2B"))
                .setPrivacyState(agreed)
                .setPrivacyAlertIsNeedShow(false) // 关闭小弹窗，使用自定义的弹窗(700002)
                .setLogBtnToastHidden(true)
                .setSwitchAccHidden(true)
                .setNavReturnHidden(true)
                .setNavHidden(true)
                .setPageBackgroundPath("auth_bg")
                .setNumberColor(Color.parseColor("#222222"))
                .setNumberSize(24)
                .setNumFieldOffsetY(sloganOffsetY)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSize(17)
                .setLogBtnBackgroundPath("login_btn_bg")
                .setLogBtnWidth(315)
                .setLogBtnHeight(54)
                .setLogBtnOffsetY(logBtnOffsetY)
                .setLogoHidden(true)
                .setSloganHidden(true)
                // 用户协议和隐私政策的 H5 链接
                .setAppPrivacyOne("《用户协议》", currentAgreementUrl)
                .setAppPrivacyTwo("《隐私政策》", currentPrivacyUrl)
                .setPrivacyOffsetY_B(20)
                .setStatusBarColor(Color.TRANSPARENT)   // 设置状态栏颜色为透明
                .setLightColor(true)
                .setStatusBarHidden(false)              // 不隐藏状态栏
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .create()

            // Applied before getLoginToken runs; a failure is logged and the flow continues.
            authHelper?.setAuthUIConfig(uiConfig)
        } catch (e: Exception) {
            Log.w(TAG, "setAuthUIConfig error (non-fatal)", e)
        }

        try {
            // Earlier registrations are removed first, so only the footer below stays registered
            // across repeated logins.
            authHelper?.removeAuthRegisterXmlConfig()
            authHelper?.addAuthRegisterXmlConfig(
                AuthRegisterXmlConfig.Builder()
                    .setLayout(R.layout.custom_login_footer, object : AbstractPnsViewDelegate() {
                        override fun onViewCreated(view: View) {
                            // 在下一帧设置背景
                            view.post {
                                try {
                                    // 从 view 的 context 向上解包，直到找到 Activity
                                    var ctx: Context? = view.context
                                    // Unwraps ContextWrapper layers until it reaches an Activity
                                    // or a context that is not a wrapper; a null context fails the
                                    // is check and ends the loop.
                                    while (ctx is ContextWrapper && ctx !is Activity) {
                                        ctx = ctx.baseContext
                                    }
                                    val activity = ctx as? Activity
                                    if (activity != null) {
                                        val decorView = activity.window?.decorView
                                        decorView?.setBackgroundResource(R.drawable.auth_bg)
                                    }
                                    // 也尝试直接设置 view 的顶层根视图
                                    view.rootView?.setBackgroundResource(R.drawable.auth_bg)
                                } catch (e: Exception) {
                                    Log.w(TAG, "Failed to set background in view.post", e)
                                }
                            }

                            // Moves the header down by logBtnMarginPt converted to pixels, keeping
                            // it in step with the offsets computed above; this is applied only
                            // when the header's params are RelativeLayout ones.
                            val logoHeader = view.findViewById<View>(R.id.layout_header_logo)
                            if (logoHeader != null) {
                                val params = logoHeader.layoutParams as? RelativeLayout.LayoutParams
                                if (params != null) {
                                    params.topMargin = dpToPx(logBtnMarginPt)
                                    logoHeader.layoutParams = params
                                }
                            }

                            // 如果是一键登录，隐藏社交登录相关按钮
                            if (hideSocialLogin) {
                                // Ids missing from the layout return null here and are skipped by
                                // ?.
                                findViewById(R.id.btn_guest)?.visibility = View.GONE
                                findViewById(R.id.btn_wechat)?.visibility = View.GONE
                                findViewById(R.id.btn_alipay)?.visibility = View.GONE
                                findViewById(R.id.layout_other_login_divider)?.visibility = View.GONE
                                findViewById(R.id.layout_third_party_btns)?.visibility = View.GONE
                            } else {
                                // Each button passes its method name to handleCustomMethodClick,
                                // which checks consent before the auth page is closed.
                                findViewById(R.id.btn_wechat)?.setOnClickListener { handleCustomMethodClick("WECHAT") }
                                findViewById(R.id.btn_alipay)?.setOnClickListener { handleCustomMethodClick("ALIPAY") }
                                findViewById(R.id.btn_guest)?.setOnClickListener { handleCustomMethodClick("GUEST") }
                            }
                            // 验证码登录始终显示
                            findViewById(R.id.btn_sms)?.setOnClickListener { handleCustomMethodClick("SMS") }
                        }
                    })
                    .build()
            )
        } catch (e: Exception) {
            Log.e(TAG, "addAuthRegisterXmlConfig error", e)
        }

        try {
            // Receives the SDK's UI click codes; only 700002 and 700003 are acted on, and all
            // others are just logged.
            authHelper?.setUIClickListener(object : AuthUIControlClickListener {
                override fun onClick(code: String, context: Context, jsonString: String?) {
                    Log.i(TAG, "UIClickListener: code=$code, json=$jsonString")
                    // 700002 is handled as a login tap with the box unchecked. The dialog attaches
                    // to topActivity first, which is the auth page while that page is in front.
                    if (code == "700002") {
                        // 用户已同意时忽略，避免连续弹窗
                        if (hasUserAgreed) {
                            Log.i(TAG, "700002 intercepted, but user already agreed. Ignoring to prevent duplicate dialogs.")
                            return
                        }
                        
                        Log.i(TAG, "Login button clicked without privacy checked, showing custom dialog")
                        val activity = topActivity ?: reactApplicationContext.currentActivity
                        if (activity != null) {
                            // No onAgreeAction is passed, so agreeing in the dialog clicks the
                            // page's own login button through triggerLoginButton.
                            showCustomPrivacyDialog(activity)
                        }
                    } else if (code == "700003") {
                        try {
                            // 700003 carries the checkbox state as JSON. A null payload parses as
                            // an empty object, and that or JSON without isChecked leaves
                            // hasUserAgreed unchanged.
                            val json = JSONObject(jsonString ?: "{}")
                            if (json.has("isChecked")) {
                                hasUserAgreed = json.getBoolean("isChecked")
                                Log.i(TAG, "Checkbox state updated from 700003: ${hasUserAgreed}")
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to parse 700003 json", e)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "setUIClickListener error (non-fatal)", e)
        }

        Log.i(TAG, "login: posting getLoginToken to UI thread")
        // Posted so getLoginToken runs on the main thread after all setup above. Its result
        // arrives through the token listener from init; only an exception thrown here rejects the
        // promise at once.
        mainHandler.post {
            try {
                Log.i(TAG, "login: calling getLoginToken on UI thread, timeout=5000ms")
                // 5000 是超时时间 (ms)
                authHelper?.getLoginToken(currentActivity, 5000)
            } catch (e: Exception) {
                Log.e(TAG, "getLoginToken error", e)
                rejectLogin("GET_TOKEN_ERROR", e.message ?: "getLoginToken failed")
            }
        }
    }

    /**
     * Consent gate for the footer buttons. Without consent, and with an activity to show on, it
     * opens the privacy dialog and runs the switch only after the user agrees; otherwise it
     * switches at once. If no activity is found, it proceeds even without consent.
     */
    private fun handleCustomMethodClick(method: String) {
        Log.i(TAG, "handleCustomMethodClick: method=$method, hasUserAgreed=$hasUserAgreed, loginPromise=${if (loginPromise != null) "NOT_NULL" else "NULL"}")
        val activity = topActivity ?: reactApplicationContext.currentActivity
        
        if (!hasUserAgreed && activity != null) {
            Log.i(TAG, "User clicked $method but hasn't agreed to privacy. Showing native custom dialog.")
            // Disagree only dismisses, so the chosen method is dropped and the auth page stays up.
            showCustomPrivacyDialog(activity) {
                proceedWithCustomMethod(method)
            }
            return
        }
        
        Log.i(TAG, "User clicked $method and has agreed. Proceeding.")
        proceedWithCustomMethod(method)
    }
    
    /**
     * Ends the login with a switch result instead of a token: it closes the page, then 100 ms
     * later resolves the saved promise with JSON such as
     * {"status":"SWITCH_METHOD","method":"SMS"}. With no pending promise it only logs and leaves
     * the page open.
     */
    private fun proceedWithCustomMethod(method: String) {
        Log.i(TAG, "proceedWithCustomMethod: method=$method, loginPromise=${if (loginPromise != null) "NOT_NULL" else "NULL"}")
        // 先保存 promise 引用，因为我们可能要关闭授权页
        val promise = loginPromise
        // The local copy is what gets resolved after the delay; the field is cleared at once, so
        // the page's destruction or a newer login in between neither takes nor loses a promise.
        if (promise != null) {
            loginPromise = null
            Log.i(TAG, "proceedWithCustomMethod: user selected $method, closing auth page first")
            try {
                // 1. 先关闭授权页（不调用 promise，promise 由本方法控制）
                isAuthPageOpen = false
                // isAuthPageOpen is cleared first, so the next login call opens a fresh page
                // rather than only swapping promises.
                authHelper?.quitLoginPage()
                Log.i(TAG, "proceedWithCustomMethod: auth page closed")
            } catch (e: Exception) {
                Log.w(TAG, "proceedWithCustomMethod: error closing auth page", e)
            }
            
            // 2. 延迟 100ms 后 resolve Promise 并清空 loginPromise
            mainHandler.postDelayed({
                // The result is sent as a JSON string, so the JS side must parse it to tell it
                // apart from a plain token string.
                val resJson = JSONObject().apply {
                    put("status", "SWITCH_METHOD")
                    put("method", method)
                }
                try {
                    promise.resolve(resJson.toString())
                    Log.i(TAG, "proceedWithCustomMethod: promise resolved")
                } catch (e: Exception) {
                    Log.e(TAG, "proceedWithCustomMethod: error resolving promise", e)
                }
            }, 100)
        } else {
            Log.w(TAG, "proceedWithCustomMethod: loginPromise is NULL!")
        }
    }

    /**
     * Looks up the platform status_bar_height dimension by name and returns 0 when no resource id
     * is found.
     */
    private fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Shows a full-screen consent dialog with tappable links for the two app documents and the
     * carrier terms. Agree sets hasUserAgreed, ticks the SDK checkbox and, 200 ms later, runs
     * onAgreeAction or, when none was given, clicks the page's login button. Disagree only
     * dismisses, and a call made while a dialog is showing returns at once.
     */
    private fun showCustomPrivacyDialog(activity: Activity, onAgreeAction: (() -> Unit)? = null) {
        if (isPrivacyDialogShowing) return
        isPrivacyDialogShowing = true
        mainHandler.post {
            try {
                // The translucent theme makes the dialog window transparent; the dimming comes
                // from rootLayout's color, and the window's own dim is cleared below.
                val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar).create()
                dialog.setOnDismissListener { isPrivacyDialogShowing = false }
                
                val rootLayout = android.widget.FrameLayout(activity)
                // ARGB black at alpha 0x66, which is 102 of 255 or about 40 percent.
                rootLayout.setBackgroundColor(Color.parseColor("#66000000"))
                rootLayout.setOnClickListener { } // 消费点击不让穿透

                // The card is a fixed 300 dp wide and centered by contentParams; its height wraps
                // the content.
                val customDialogWidth = dpToPx(300)

                val contentLayout = LinearLayout(activity)
                contentLayout.orientation = LinearLayout.VERTICAL
                val dialogBg = android.graphics.drawable.GradientDrawable()
                dialogBg.setColor(Color.WHITE)
                dialogBg.cornerRadius = dpToPx(16).toFloat()
                contentLayout.background = dialogBg
                contentLayout.gravity = Gravity.CENTER_HORIZONTAL
                contentLayout.setPadding(dpToPx(24), dpToPx(32), dpToPx(24), dpToPx(24))

                val contentParams = android.widget.FrameLayout.LayoutParams(customDialogWidth, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT)
                contentParams.gravity = Gravity.CENTER

                // 标题
                val title = TextView(activity)
                title.text = "温馨提示"
                title.setTextColor(Color.parseColor("#333333"))
                title.textSize = 20f
                title.typeface = android.graphics.Typeface.DEFAULT_BOLD
                title.gravity = Gravity.CENTER
                val titleParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                titleParams.bottomMargin = dpToPx(16)

                // 文本内容
                val messageView = TextView(activity)
                val fullText = "请您在使用与登录前仔细阅读并同意《用户协议》、《隐私政策》和运营商认证服务条款"
                val spannable = android.text.SpannableStringBuilder(fullText)
                val orangeColor = Color.parseColor("#FF7D06")

                // Colors and links the first occurrence of text inside fullText and skips a
                // substring that is missing, so any edit to the message must keep these exact
                // substrings.
                fun setupSpan(text: String, listener: ClickableSpan) {
                    val start = fullText.indexOf(text)
                    if (start != -1) {
                        val end = start + text.length
                        spannable.setSpan(listener, start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

                // 运营商认证服务条款
                setupSpan("运营商认证服务条款", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // The carrier link is chosen at tap time, so it uses whatever vendor the
                        // latest prefetch stored.
                        openWebDialog(activity, "运营商认证服务条款", getOperatorTermsUrl(activity))
                    }
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = orangeColor
                        ds.isUnderlineText = true
                    }
                })
                // 用户协议
                setupSpan("《用户协议》", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Reads the field at tap time, so it opens the URL last set by login,
                        // timestamp included.
                        openWebDialog(activity, "用户协议", currentAgreementUrl)
                    }
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = orangeColor
                        ds.isUnderlineText = true
                    }
                })
                // 隐私政策
                setupSpan("《隐私政策》", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openWebDialog(activity, "隐私政策", currentPrivacyUrl)
                    }
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = orangeColor
                        ds.isUnderlineText = true
                    }
                })

                messageView.text = spannable
                // LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
                // highlight hides the selection color on press.
                messageView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
                messageView.highlightColor = Color.TRANSPARENT
                messageView.setTextColor(Color.parseColor("#666666"))
                messageView.textSize = 15f
                messageView.gravity = Gravity.CENTER
                // Adds 4 dp of extra space between lines while keeping the normal multiplier.
                messageView.setLineSpacing(dpToPx(4).toFloat(), 1f)
                val msgParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                msgParams.bottomMargin = dpToPx(32)
                msgParams.leftMargin = dpToPx(8)
                msgParams.rightMargin = dpToPx(8)

                // 按钮区
                val buttonsLayout = LinearLayout(activity)
                buttonsLayout.orientation = LinearLayout.HORIZONTAL
                buttonsLayout.gravity = Gravity.CENTER
                val btnsParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                // 不同意按钮
                val disagreeBtn = TextView(activity)
                val disagreeBg = android.graphics.drawable.GradientDrawable()
                disagreeBg.setColor(Color.parseColor("#F5F5F5"))
                disagreeBg.cornerRadius = dpToPx(24).toFloat()
                disagreeBtn.text = "不同意"
                disagreeBtn.setTextColor(Color.parseColor("#666666"))
                disagreeBtn.textSize = 15f
                disagreeBtn.typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
                disagreeBtn.gravity = Gravity.CENTER
                disagreeBtn.background = disagreeBg
                disagreeBtn.setPadding(0, dpToPx(14), 0, dpToPx(14))
                disagreeBtn.minHeight = dpToPx(48)
                // Dismissal clears isPrivacyDialogShowing through the listener and changes nothing
                // else, so consent stays false.
                disagreeBtn.setOnClickListener { dialog.dismiss() }

                // The weights split the row 1 : 1.5, so after the 12 dp gap the agree button gets
                // 60 percent of the remaining width.
                val disagreeParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                disagreeParams.rightMargin = dpToPx(12)

                // 同意并继续按钮
                val agreeBtn = TextView(activity)
                val agreeBg = android.graphics.drawable.GradientDrawable()
                agreeBg.setColor(orangeColor)
                agreeBg.cornerRadius = dpToPx(24).toFloat()
                agreeBtn.text = "同意并继续"
                agreeBtn.setTextColor(Color.WHITE)
                agreeBtn.textSize = 15f
                agreeBtn.typeface = android.graphics.Typeface.DEFAULT_BOLD
                agreeBtn.gravity = Gravity.CENTER
                agreeBtn.background = agreeBg
                agreeBtn.setPadding(0, dpToPx(14), 0, dpToPx(14))
                agreeBtn.minHeight = dpToPx(48)
                // Dismiss runs first, so the dialog is gone before the checkbox change and the
                // follow-up action.
                agreeBtn.setOnClickListener { 
                    dialog.dismiss() 
                    try {
                        hasUserAgreed = true
                        // Both flags are set, so a later 700002 is ignored by the click listener
                        // and the SDK sees the box as checked.
                        authHelper?.setProtocolChecked(true)
                        Log.i(TAG, "Privacy agreed via custom dialog, checkbox checked programmatically")
                        if (onAgreeAction != null) {
                            // 执行传入的登录操作（例如切换按钮）
                            mainHandler.postDelayed({
                                // Runs 200 ms after the dismissal.
                                onAgreeAction()
                            }, 200)
                        } else {
                            // 没有传回调，说明是被 700002 点击拦截的，模拟点击授权页默认登录按钮
                            mainHandler.postDelayed({
                                // Searches the activity captured when the dialog was opened.
                                triggerLoginButton(activity)
                            }, 200)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "setProtocolChecked error", e)
                    }
                }
                val agreeParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f)

                buttonsLayout.addView(disagreeBtn, disagreeParams)
                buttonsLayout.addView(agreeBtn, agreeParams)

                contentLayout.addView(title, titleParams)
                contentLayout.addView(messageView, msgParams)
                contentLayout.addView(buttonsLayout, btnsParams)

                rootLayout.addView(contentLayout, contentParams)

                // Content is set after show, since AlertDialog installs its own layout on first
                // show and would replace anything set earlier. Not cancelable, so back and outside
                // taps do nothing and only the two buttons close it.
                dialog.show()
                dialog.setContentView(rootLayout)
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)

                val win = dialog.window
                if (win != null) {
                    // Stretches the window to the full screen, so rootLayout's dim color covers
                    // everything and the card centers in it.
                    win.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
                    win.setBackgroundDrawableResource(android.R.color.transparent)
                    win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }
            } catch (e: Exception) {
                Log.e(TAG, "showCustomPrivacyDialog error", e)
                isPrivacyDialogShowing = false
            }
        }
    }

    /**
     * Finds the auth page's login button by its text and clicks it. A depth-first walk from the
     * decor view takes the first TextView that contains either login keyword but neither word for
     * other, climbs to its nearest clickable ancestor and performs a click. It relies on the
     * button text set in login; if nothing matches, only a warning is logged.
     */
    private fun triggerLoginButton(activity: Activity) {
        val rootView = activity.window.decorView
        var loginBtn: View? = null

        fun searchViews(view: View) {
            // Stops the walk once a button is found, since the recursion has no other exit.
            if (loginBtn != null) return
            if (view is TextView) {
                val text = view.text.toString()
                if ((text.contains("一键") || text.contains("本机号码")) && !text.contains("其它") && !text.contains("其他")) {
                    var parentClickable: View = view
                    // The text view itself may not be clickable; climbing stops at the first
                    // clickable ancestor or at the top of the tree. If none is clickable, the walk
                    // continues with later views.
                    while (!parentClickable.isClickable && parentClickable.parent is View) {
                        parentClickable = parentClickable.parent as View
                    }
                    if (parentClickable.isClickable) {
                        loginBtn = parentClickable
                        return
                    }
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    searchViews(view.getChildAt(i))
                }
            }
        }

        searchViews(rootView)
        if (loginBtn != null) {
            Log.i(TAG, "Simulating click on login button: ${loginBtn.javaClass.simpleName}")
            loginBtn.performClick()
        } else {
            Log.w(TAG, "Login button not found for simulation")
        }
    }

    /**
     * Shows a full-screen dialog with a dark title bar, a close button on the left and the title
     * centered, above a WebView that loads url with JavaScript and DOM storage on and caching off.
     * The work is posted to the main thread, so span click handlers or any other caller can use
     * it.
     */
    fun openWebDialog(activity: Activity, title: String, url: String) {
        mainHandler.post {
            try {
                val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Light_NoTitleBar).create()
                val layout = LinearLayout(activity)
                layout.orientation = LinearLayout.VERTICAL
                layout.setBackgroundColor(Color.WHITE)

                // 标题栏
                val titleBar = RelativeLayout(activity)
                titleBar.setBackgroundColor(Color.parseColor("#1C1C1E"))
                titleBar.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))

                val closeBtn = TextView(activity)
                closeBtn.text = "关闭"
                closeBtn.setTextColor(Color.WHITE)
                closeBtn.textSize = 16f
                closeBtn.setOnClickListener { dialog.dismiss() }
                val closeParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                closeParams.addRule(RelativeLayout.CENTER_VERTICAL)
                titleBar.addView(closeBtn, closeParams)

                val titleText = TextView(activity)
                titleText.text = title
                titleText.setTextColor(Color.WHITE)
                titleText.textSize = 17f
                titleText.typeface = android.graphics.Typeface.DEFAULT_BOLD
                titleText.gravity = Gravity.CENTER
                val titleParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                titleParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                titleBar.addView(titleText, titleParams)

                // WebView
                val webView = WebView(activity)
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                // 不走缓存，强制从 assets/网络 加载最新内容
                webView.settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                // Setting a plain WebViewClient keeps link navigation inside this WebView instead
                // of passing it to an outside browser.
                webView.webViewClient = android.webkit.WebViewClient()
                webView.loadUrl(url)
                // Zero height with weight 1 makes the WebView fill all the space the title bar
                // leaves.
                val webParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )

                layout.addView(titleBar, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
                layout.addView(webView, webParams)

                // As in the privacy dialog, content is set after show so AlertDialog's own layout
                // does not replace it.
                dialog.show()
                dialog.setContentView(layout)

                val window = dialog.window
                window?.apply {
                    // 全屏显示对话框
                    setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)

                    // 1. 绘制状态栏背景，并使用标题栏颜色
                    addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    // Fullscreen is cleared and system bar drawing enabled, so the status bar
                    // shows in the title bar's color.
                    clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    statusBarColor = Color.parseColor("#1C1C1E")

                    // 2. 清除浅色状态栏标记，使状态栏图标在深色背景上可见
                    // ANDing with the inverse clears only the light-status-bar bit and keeps every
                    // other flag, so the status icons turn light on the dark bar.
                    decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            } catch (e: Exception) {
                Log.e(TAG, "openWebDialog error", e)
            }
        }
    }

    /**
     * Closes the auth page from JS and marks it closed; it does not settle loginPromise itself.
     */
    @ReactMethod
    fun quitLoginPage() {
        Log.i(TAG, "quitLoginPage() called")
        try {
            isAuthPageOpen = false
            authHelper?.quitLoginPage()
        } catch (e: Exception) {
            Log.w(TAG, "quitLoginPage error", e)
        }
    }
}
