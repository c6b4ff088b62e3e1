/*
 * Sets up the React Native host for the app and removes stale hot-update bundles after the APK is
 * installed again or updated. On each launch, onCreate compares the package's lastUpdateTime with
 * the time saved in shared preferences. When a saved, nonzero time differs, it deletes the folders
 * holding the current and previous hot-update bundles, wipes the saved state and records the new
 * time. The cleanup runs before loadReactNative, and the lazily built host later takes its bundle
 * path from OtaHotUpdate.
 */
package com.mivemex

import android.app.Application
import android.content.Context
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.otahotupdate.OtaHotUpdate
import java.io.File

class MainApplication : Application(), ReactApplication {

  /**
   * The host is built once, on first access, with the manually added packages appended after the
   * autolinked ones.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here
          add(AliAuthPackage())
          add(AlipayPackage())
          add(WechatPackage())
          add(ShortcutPackage())
          add(AppConfigPackage())
          add(BackHelperPackage())
          add(CustomOrientationPackage())
          add(LiveCalendarPackage())
        },
      jsBundleFilePath = OtaHotUpdate.bundleJS(applicationContext),
    )
  }

  override fun onCreate() {
    super.onCreate()

    // Clean up OTA hot update folder if the APK has been updated or reinstalled
    clearHotUpdateIfApkUpdated()

    // Called only after the cleanup, so React Native never starts while a stale bundle is still
    // registered.
    loadReactNative(this)
  }

  /**
   * Checks if the APK's lastUpdateTime has changed since the last time the app launched.
   * If it has, the APK was updated or reinstalled.
   * In that case, we delete the whole parent directory (output_xxx) of any hot update bundle.
   */
  private fun clearHotUpdateIfApkUpdated() {
    try {
      // Flags 0 is enough here because only lastUpdateTime is read from the package info.
      val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
      val lastUpdateTime = packageInfo.lastUpdateTime

      val prefs = applicationContext.getSharedPreferences("HOT-UPDATE-REACT_NATIVE", Context.MODE_PRIVATE)
      // A result of 0 means no time was saved yet, as on a first launch, so nothing is deleted and
      // the current time is only recorded.
      val storedUpdateTime = prefs.getLong("LAST_APK_UPDATE_TIME", 0L)

      // Example: a saved time of 1000 against a current 2000 deletes both bundle folders, while a
      // saved time of 0 or a saved 2000 skips straight to storing 2000.
      if (storedUpdateTime != 0L && storedUpdateTime != lastUpdateTime) {
        Log.d("HotUpdate", "Detect APK reinstallation/update ($storedUpdateTime -> $lastUpdateTime). Clearing hot update files...")
        
        // Let's delete the whole parent dir of currently registered hot update paths
        val currentPath = prefs.getString("PATH", "") ?: ""
        // Empty defaults make deleteFolderForBundle return early when no bundle path was ever
        // saved.
        val previousPath = prefs.getString("PREVIOUS_PATH", "") ?: ""
        
        deleteFolderForBundle(applicationContext, currentPath)
        // The clear that follows also erases LAST_APK_UPDATE_TIME, which the next edit then writes
        // back with the current value.
        deleteFolderForBundle(applicationContext, previousPath)

        // Clear the stored hot update state
        prefs.edit().clear().apply()
      }

      // Save current apk update time
      prefs.edit().putLong("LAST_APK_UPDATE_TIME", lastUpdateTime).apply()
    } catch (e: Exception) {
      // Any failure, including one during deletion, is only logged, and startup goes on to
      // loadReactNative.
      Log.e("HotUpdate", "Failed to clear hot update on APK update", e)
    }
  }

  /**
   * Removes the whole output_ folder holding a bundle, or only the bundle file when no such folder
   * is found nearby. Null, empty or missing paths are ignored.
   */
  private fun deleteFolderForBundle(context: Context, bundlePath: String?) {
    if (bundlePath.isNullOrEmpty()) return
    val bundleFile = File(bundlePath)
    if (!bundleFile.exists()) return

    // Look for an enclosing output_xxx folder and delete it
    var currentParent = bundleFile.parentFile
    var outputFolder: File? = null
    // Example: for .../output_ab/x/y/index.bundle, the search checks y, then x, then output_ab and
    // stops there. A bundle nested one level deeper would fall back to deleting only the file.
    for (i in 0 until 3) { // search up to 3 parent levels
      if (currentParent == null) break
      if (currentParent.name.startsWith("output_")) {
        outputFolder = currentParent
        break
      }
      currentParent = currentParent.parentFile
    }

    if (outputFolder != null && outputFolder.exists()) {
      deleteDirectoryRecursively(outputFolder)
    } else {
      // Fallback: just delete the bundle itself if it's not under output_xxx
      bundleFile.delete()
    }
  }

  /**
   * Deletes depth first, because File.delete fails on a directory that still has entries. Only the
   * result for the top entry is returned.
   */
  private fun deleteDirectoryRecursively(fileOrDirectory: File): Boolean {
    if (fileOrDirectory.isDirectory) {
      // listFiles returns null on an I/O error, and treating that as empty keeps the recursion
      // from crashing.
      for (child in fileOrDirectory.listFiles() ?: emptyArray()) {
        deleteDirectoryRecursively(child)
      }
    }
    return fileOrDirectory.delete()
  }
}
