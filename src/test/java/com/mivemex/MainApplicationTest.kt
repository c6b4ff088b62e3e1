/*
 * Runs MainApplication.onCreate again against prepared hot-update preferences and a chosen APK
 * lastUpdateTime. restart() writes PATH, PREVIOUS_PATH and optionally LAST_APK_UPDATE_TIME, then
 * sets the package's lastUpdateTime in the shadow PackageManager, so onCreate sees both the stored
 * time and the current one. Tests then check which bundle files or folders were removed and what
 * the preferences still hold.
 */
package com.mivemex

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainApplication.onCreate removes the saved hot-update bundles once the APK was updated. */
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val prefs = app.getSharedPreferences("HOT-UPDATE-REACT_NATIVE", Context.MODE_PRIVATE)

  /**
   * Creates the missing parent folders before writing, so nested bundle paths exist on disk.
   */
  private fun bundle(path: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeText("bundle") }

  /** The app starts again with the APK's lastUpdateTime at [time], after [saved] was recorded. */
  private fun restart(saved: Long?, time: Long, current: File, previous: File? = null) {
    // Clearing first gives each restart a known state; a missing previous bundle is stored as an
    // empty string.
    prefs.edit().clear().putString("PATH", current.path).putString("PREVIOUS_PATH", previous?.path ?: "").apply {
      // A null saved time leaves the key absent, which is the first-launch case.
      if (saved != null) putLong("LAST_APK_UPDATE_TIME", saved)
    }.commit()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = time
    app.onCreate()
  }

  @Test
  fun updatedApkDeletesTheBundlesOutputFoldersAndClearsTheirPrefs() {
    val current = bundle("output_x/a/b/index.android.bundle")
    val previous = bundle("output_y/index.android.bundle")
    // The stored 1000 differs from the current 2000, so this counts as an updated APK.
    restart(saved = 1000, time = 2000, current = current, previous = previous)
    // Each bundle's whole top output_ folder goes, including output_x's nested a/b folders.
    assertFalse(File(app.filesDir, "output_x").exists())
    assertFalse(File(app.filesDir, "output_y").exists())
    assertFalse(prefs.contains("PATH") || prefs.contains("PREVIOUS_PATH"))
    assertEquals(2000, prefs.getLong("LAST_APK_UPDATE_TIME", 0))
  }

  @Test
  fun bundleOutsideAnOutputFolderLosesOnlyItsFile() {
    // This path has no output_ folder, so only the bundle file is removed and its folder c stays.
    val current = bundle("plain/a/b/c/index.android.bundle")
    restart(saved = 1000, time = 2000, current = current)
    assertFalse(current.exists())
    assertTrue(current.parentFile!!.exists())
  }

  @Test
  fun firstLaunchOrSameTimeOnlyRecordsTheTime() {
    val current = bundle("output_x/index.android.bundle")
    // With no stored time nothing is deleted, and 2000 is only recorded.
    restart(saved = null, time = 2000, current = current)
    assertTrue(current.exists())
    assertEquals(2000, prefs.getLong("LAST_APK_UPDATE_TIME", 0))
    // Equal times of 2000 and 2000 leave both the bundle and PATH as they were.
    restart(saved = 2000, time = 2000, current = current)
    assertTrue(current.exists())
    assertEquals(current.path, prefs.getString("PATH", null))
  }
}
