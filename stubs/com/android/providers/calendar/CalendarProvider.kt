/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: calendars, events and reminders in SQLite, with only the columns that LiveCalendarModule
 * reads and writes. Query, insert, update and delete work on a table, or on one row when an id is
 * appended to its URI; query parameters such as caller_is_syncadapter are accepted and ignored.
 * The start command and the tests register it as the system would.
 */
package com.android.providers.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarProvider : ContentProvider() {
  private lateinit var database: SQLiteOpenHelper

  override fun onCreate(): Boolean {
    // A null database name makes the database live in memory, so everything is lost with the
    // provider, whereas a device's calendar provider keeps its data on storage.
    database = object : SQLiteOpenHelper(context, null, null, 1) {
      override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
          "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${Calendars.ACCOUNT_NAME} TEXT, " +
            "${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.NAME} TEXT, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
            "${Calendars.CALENDAR_COLOR} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, " +
            "${Calendars.OWNER_ACCOUNT} TEXT, ${Calendars.VISIBLE} INTEGER DEFAULT 1, " +
            "${Calendars.SYNC_EVENTS} INTEGER DEFAULT 0, ${Calendars.IS_PRIMARY} INTEGER DEFAULT 0)"
        )
        db.execSQL(
          "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${Events.CALENDAR_ID} INTEGER NOT NULL REFERENCES calendars(_id), ${Events.TITLE} TEXT, " +
            "${Events.DESCRIPTION} TEXT, ${Events.EVENT_LOCATION} TEXT, ${Events.DTSTART} INTEGER, " +
            "${Events.DTEND} INTEGER, ${Events.ALL_DAY} INTEGER DEFAULT 0, ${Events.EVENT_TIMEZONE} TEXT, " +
            "${Events.HAS_ALARM} INTEGER DEFAULT 0, ${Events.STATUS} INTEGER, ${Events.AVAILABILITY} INTEGER, " +
            "${Events.CUSTOM_APP_PACKAGE} TEXT, ${Events.CUSTOM_APP_URI} TEXT)"
        )
        db.execSQL(
          "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${Reminders.EVENT_ID} INTEGER NOT NULL REFERENCES events(_id) ON DELETE CASCADE, " +
            "${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)"
        )
      }

      override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

      override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
    return true
  }

  /** The table a URI names, and the row selection that an appended id adds. */
  private fun where(uri: Uri, selection: String?, args: Array<String>?): Triple<String, String?, Array<String>?> {
    val table = uri.pathSegments.firstOrNull()?.takeIf { it in TABLES } ?: throw IllegalArgumentException("Unknown URI $uri")
    if (uri.pathSegments.size < 2) return Triple(table, selection, args)
    val id = ContentUris.parseId(uri).toString()
    return Triple(table, "_id = ?" + (selection?.let { " AND ($it)" } ?: ""), arrayOf(id) + (args ?: emptyArray()))
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    val (table, where, whereArgs) = where(uri, selection, args)
    return database.readableDatabase.query(table, projection, where, whereArgs, null, null, sortOrder)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    val (table) = where(uri, null, null)
    val id = database.writableDatabase.insertOrThrow(table, null, values)
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
    val (table, where, whereArgs) = where(uri, selection, args)
    return database.writableDatabase.update(table, values, where, whereArgs)
  }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val (table, where, whereArgs) = where(uri, selection, args)
    return database.writableDatabase.delete(table, where, whereArgs)
  }

  override fun getType(uri: Uri): String? = null

  private companion object {
    val TABLES = setOf("calendars", "events", "reminders")
  }
}
