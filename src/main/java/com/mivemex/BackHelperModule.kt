/*
 * Lets JavaScript send the app's task to the background instead of finishing the activity, and
 * does nothing when no activity is current.
 */
package com.mivemex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BackHelperModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "BackHelperModule"
    }

    @ReactMethod
    fun moveTaskToBack() {
        // Passing true moves the task even when this activity is not the root of its task.
        reactApplicationContext.currentActivity?.moveTaskToBack(true)
    }
}
