/*
 * Serves JavaScript's "Orientation" module by setting the current activity's requested
 * orientation. Each lock method writes one ActivityInfo constant and is skipped when no activity
 * is in the foreground. Both getters always report PORTRAIT, whatever the screen is doing. The
 * listener methods accept the calls that a JS event emitter makes but do nothing.
 */
package com.mivemex

import android.content.pm.ActivityInfo
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CustomOrientationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "Orientation"
    }

    @ReactMethod
    fun lockToPortrait() {
        reactApplicationContext.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @ReactMethod
    fun lockToLandscape() {
        // SENSOR_LANDSCAPE lets the sensor choose between the two landscape directions, while the
        // Left and Right variants fix a single direction.
        reactApplicationContext.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    @ReactMethod
    fun lockToLandscapeLeft() {
        reactApplicationContext.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    @ReactMethod
    fun lockToLandscapeRight() {
        reactApplicationContext.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    }

    @ReactMethod
    fun lockToPortraitUpsideDown() {
        reactApplicationContext.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
    }

    @ReactMethod
    fun unlockAllOrientations() {
        // UNSPECIFIED drops the lock and lets the system pick the orientation again.
        reactApplicationContext.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    @ReactMethod
    fun getOrientation(callback: Callback) {
        callback.invoke("PORTRAIT")
    }

    @ReactMethod
    fun getDeviceOrientation(callback: Callback) {
        callback.invoke("PORTRAIT")
    }

    /**
     * Kept as a no-op so that an event emitter built on this module can subscribe without failing.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
