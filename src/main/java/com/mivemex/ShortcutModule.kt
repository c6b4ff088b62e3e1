package com.mivemex

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ShortcutModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "ShortcutModule"
    }

    @ReactMethod
    fun addShortcut(promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NULL", "Current activity is null")
            return
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // getSystemService can return null, which takes the NOT_SUPPORTED branch together
                // with launchers that cannot pin.
                val shortcutManager = reactApplicationContext.getSystemService(ShortcutManager::class.java)
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported) {
                    val shortcutIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mivemex://mine")).apply {
                        // Setting the package limits the deep link to this app, so no other app
                        // that handles the scheme can take it.
                        setPackage(reactApplicationContext.packageName)
                    }

                    // Find the mipmap resource id for the app's launcher logo
                    val iconId = reactApplicationContext.resources.getIdentifier(
                        "ic_launcher",
                        "mipmap",
                        reactApplicationContext.packageName
                    )
                    // The icon is looked up by resource name at runtime, so renaming the
                    // ic_launcher mipmap would change what this lookup finds.
                    val icon = Icon.createWithResource(reactApplicationContext, iconId)

                    // The fixed id makes repeated requests refer to the same shortcut rather than
                    // create new ones.
                    val shortcutInfo = ShortcutInfo.Builder(reactApplicationContext, "shortcut_mine")
                        .setShortLabel("我的")
                        .setLongLabel("乐灵 - 我的")
                        .setIcon(icon)
                        .setIntent(shortcutIntent)
                        .build()

                    val pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo)
                    // FLAG_IMMUTABLE sets the mutability explicitly, which newer Android versions
                    // require of every PendingIntent.
                    val successCallback = PendingIntent.getBroadcast(
                        reactApplicationContext,
                        0,
                        pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                    val result = shortcutManager.requestPinShortcut(
                        shortcutInfo,
                        successCallback.intentSender
                    )
                    promise.resolve(result)
                } else {
                    promise.reject("NOT_SUPPORTED", "Pin shortcuts are not supported on this device/launcher")
                }
            } else {
                promise.reject("NOT_SUPPORTED", "Requires Android 8.0 (API 26) or above")
            }
        } catch (e: Exception) {
            // Any exception thrown while building or requesting the shortcut becomes an ERROR
            // rejection, whose message may be null.
            promise.reject("ERROR", e.message)
        }
    }
}
