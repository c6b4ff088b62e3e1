/*
 * Tests the calendar module against a content provider registered under the calendar authority:
 * either the platform CalendarProvider or the refusing provider at the end. ready() installs the
 * provider and grants both calendar permissions, which addEvent needs before it writes. Each event
 * is tied to a business id. The module resolves a map holding ok, eventId and reminderAdded, or a
 * failure reason, rather than rejecting. column() and listed() read back rows, reminders and the
 * id mapping, so tests can check what was stored.
 */
package com.mivemex

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import com.android.providers.calendar.CalendarProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaMethodWrapper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live-stream reminders in the system calendar, through LiveCalendarModule as the host registers it. */
@RunWith(RobolectricTestRunner::class)
class LiveCalendarModuleTest {
  private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val module = (main.application as ReactApplication).reactHost.nativeModules.getValue("LiveCalendarModule")
  private val resolver = main.contentResolver

  /**
   * listOfNotNull drops a null argument, so isSupported and hasPermission receive an empty array;
   * the value comes from the promise that invoke returns first.
   */
  private fun call(method: String, argument: Any? = null): Any? =
    (JavaMethodWrapper.find(module, method)!!.invoke(JSONArray(listOfNotNull(argument)))[0] as PromiseImpl).value

  /**
   * End minus start is 3,600,000 ms, one hour; remindMinutes defaults to 10, which reappears as
   * the reminder's MINUTES.
   */
  private fun add(businessId: String, title: String, remindMinutes: Int = 10) = call(
    "addEvent",
    JSONObject().put("businessId", businessId).put("title", title).put("startTimeMillis", 1_800_000_000_000)
      .put("endTimeMillis", 1_800_003_600_000).put("remindMinutes", remindMinutes),
  ) as ReadableMap

  /**
   * The provider is registered before the grant; supportAndPermissionFollowTheDevice registers it
   * without granting, to reach the missing-permission path.
   */
  private fun ready(provider: Class<out ContentProvider> = CalendarProvider::class.java) {
    Robolectric.setupContentProvider(provider, CalendarContract.AUTHORITY)
    shadowOf(main.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
  }

  /**
   * Collects one column from every matching row as strings until the cursor runs out, closing it
   * through use.
   */
  private fun column(uri: Uri, column: String, selection: String? = null, vararg args: String): List<String> =
    resolver.query(uri, arrayOf(column), selection, args, null)!!.use { cursor ->
      generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
    }

  /**
   * listEvents resolves an array of maps; converting it to JSON and taking each businessId gives
   * the ids in list order.
   */
  private fun listed(vararg businessIds: String) =
    (JavaOnlyMap.toJson(call("listEvents", JSONArray(businessIds.toList()))) as JSONArray).let { list ->
      (0 until list.length()).map { list.getJSONObject(it).getString("businessId") }
    }

  @Test
  fun supportAndPermissionFollowTheDevice() {
    // With only the provider present, support is true but permission is false, and addEvent
    // resolves with a NO_PERMISSION reason.
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
    assertEquals(true, call("isSupported"))
    assertEquals(false, call("hasPermission"))
    assertEquals("NO_PERMISSION", add("b1", "Live").getString("reason"))
    ready()
    assertEquals(true, call("hasPermission"))
  }

  @Test
  fun addEventInsertsIntoItsOwnCalendarWithAReminder() {
    ready()
    val result = add("b1", "Live")
    assertEquals(true, result.getBoolean("ok"))
    assertEquals(true, result.getBoolean("reminderAdded"))
    val eventId = result.getDouble("eventId").toLong()
    // The module creates its own calendar account, and it is the only row in Calendars.
    assertEquals(listOf("九龄乐播"), column(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.ACCOUNT_NAME))
    assertEquals(listOf("Live"), column(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), Events.TITLE))
    // Reminders are matched to the event through EVENT_ID.
    assertEquals(listOf("10"), column(Reminders.CONTENT_URI, Reminders.MINUTES, "${Reminders.EVENT_ID} = ?", eventId.toString()))
    // A title of a single space counts as blank, and a map without businessId or endTimeMillis is
    // also refused as INVALID_PARAMS.
    assertEquals("INVALID_PARAMS", add("b2", " ").getString("reason"))
    assertEquals("INVALID_PARAMS", (call("addEvent", JSONObject().put("title", "Live").put("startTimeMillis", 1)) as ReadableMap).getString("reason"))
  }

  @Test
  fun sameBusinessIdUpdatesTheEventInPlace() {
    ready()
    val eventId = add("b1", "Live").getDouble("eventId")
    // Adding again with the same id keeps the eventId and rewrites the event, leaving one event
    // titled Live again and one reminder of 5 minutes.
    assertEquals(eventId, add("b1", "Live again", remindMinutes = 5).getDouble("eventId"), 0.0)
    assertEquals(listOf("Live again"), column(Events.CONTENT_URI, Events.TITLE))
    assertEquals(listOf("5"), column(Reminders.CONTENT_URI, Reminders.MINUTES))
  }

  @Test
  fun removeAndListSeeOnlyEventsThatStillExist() {
    ready()
    add("b1", "One")
    val second = add("b2", "Two").getDouble("eventId").toLong()
    // b3 was never added, so only the two stored ids come back.
    assertEquals(listOf("b1", "b2"), listed("b1", "b2", "b3"))
    assertEquals(true, (call("removeEvent", "b1") as ReadableMap).getBoolean("removed"))
    // A second removal of the same id resolves removed false rather than rejecting.
    assertEquals(false, (call("removeEvent", "b1") as ReadableMap).getBoolean("removed"))

    // The event is deleted straight through the resolver, so the module still maps b2 to an id
    // that no longer exists.
    resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, second), null, null)
    assertEquals(emptyList<String>(), listed("b1", "b2"))
    // After listing, the module's preferences hold no mapping for either id.
    assertTrue(main.getSharedPreferences("mivemex_live_calendar", 0).all.isEmpty())
  }

  @Test
  fun noWritableCalendarOpensTheCalendarAppsInsertScreen() {
    // The refusing provider lists no calendars, so the module cannot insert directly.
    ready(RefusingCalendarProvider::class.java)
    val result = add("b1", "Live")
    assertEquals("NO_WRITABLE_CALENDAR", result.getString("reason"))
    // Instead it resolves viaIntent true and starts the calendar app's ACTION_INSERT screen, with
    // the title passed as an extra.
    assertEquals(true, result.getBoolean("viaIntent"))
    val intent = shadowOf(main).nextStartedActivity
    assertEquals(Intent.ACTION_INSERT, intent.action)
    assertEquals("Live", intent.getStringExtra(Events.TITLE))
  }

  /** A device calendar that lists no calendars and refuses every write. */
  class RefusingCalendarProvider : ContentProvider() {
    /**
     * Queries return an empty cursor with the requested columns, or just _id when no projection is
     * given; insert returns null and update and delete change 0 rows.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
      MatrixCursor(projection ?: arrayOf("_id"))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
  }
}
