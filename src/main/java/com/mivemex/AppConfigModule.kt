/*
 * Exposes a single CHANNEL constant to JavaScript, which reads it as a property of AppConfigModule
 * rather than through a method call.
 */
package com.mivemex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class AppConfigModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "AppConfigModule"
    }

    override fun getConstants(): Map<String, Any> {
        val constants: MutableMap<String, Any> = HashMap()
        constants["CHANNEL"] = "官网"
        return constants
    }
}
