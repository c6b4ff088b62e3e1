/*
 * Bridges JavaScript calls to the Alipay SDK for authorization and payment and hands the SDK's
 * result back through a React promise. Both methods follow the same path. They first require a
 * foreground activity and reject with ACTIVITY_NULL when there is none. They then run the SDK call
 * on a newly started thread instead of the bridge thread. Each promise is settled once, either
 * with a map of resultStatus, memo and result or with an error code.
 */
package com.mivemex

import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AlipayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks this module up among the native modules under the returned name.
     */
    override fun getName(): String {
        return "AlipayModule"
    }

    @ReactMethod
    fun auth(authInfo: String, promise: Promise) {
        // The activity is captured on the calling thread, so the SDK task is bound to whichever
        // activity was current when JavaScript made the call.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NULL", "Current activity is null")
            return
        }

        val runnable = Runnable {
            try {
                val authTask = AuthTask(activity)
                val result = authTask.authV2(authInfo, true)
                
                val resultMap = Arguments.createMap()
                // A key absent from the SDK's result map yields null, which putString passes to
                // JavaScript as a null field rather than failing.
                resultMap.putString("resultStatus", result["resultStatus"])
                resultMap.putString("memo", result["memo"])
                resultMap.putString("result", result["result"])
                
                promise.resolve(resultMap)
            } catch (e: Exception) {
                // e.message can be null, in which case the rejection carries only the AUTH_ERROR
                // code.
                promise.reject("AUTH_ERROR", e.message)
            }
        }

        // Every call starts its own thread with no pooling, so two quick calls run two SDK tasks
        // at the same time.
        Thread(runnable).start()
    }

    @ReactMethod
    fun pay(orderStr: String, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NULL", "Current activity is null")
            return
        }

        // Mirrors auth step for step, differing only in the SDK task used and the PAY_ERROR code
        // on failure.
        val runnable = Runnable {
            try {
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderStr, true)
                
                val resultMap = Arguments.createMap()
                resultMap.putString("resultStatus", result["resultStatus"])
                resultMap.putString("memo", result["memo"])
                resultMap.putString("result", result["result"])
                
                promise.resolve(resultMap)
            } catch (e: Exception) {
                promise.reject("PAY_ERROR", e.message)
            }
        }

        Thread(runnable).start()
    }
}
