/*
 * Bridges JavaScript to the Android calendar provider so that each live-stream reservation, keyed
 * by a business id, maps to at most one calendar event. addEvent first resolves an existing event
 * (the stored preference id, then the CUSTOM_APP_URI lookup) and updates it in place; otherwise it
 * picks or creates a writable calendar, inserts the event and a reminder, and records the new
 * event id in SharedPreferences. removeEvent and listEvents reuse the same resolution path, which
 * also prunes stale preference entries. Every outcome resolves the promise with a map from
 * buildResult; the promise is never rejected.
 */
package com.mivemex

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.text.TextUtils
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.TimeZone

/**
 * 系统日历写入模块（预约直播写入系统日历）。
 *
 * 特点：
 *  - 以 businessId 做唯一键，首次写入时用 [SP_NAME] 记住系统日历事件 id；
 *    重复预约同一直播时更新同一条日历事件，不产生重复
 *  - 记住的事件被用户删除时，按「未预约」重新新建
 *  - 写入目标优先选本模块自建的本地日历，其次新建一个，
 *    再退回系统已有的可写日历（本地类 → 主日历 → Google → 其它）
 *  - 先按 businessId 定位事件 id，存在即更新，不存在即插入
 *  - 找不到可写日历或写入失败 → 由调用方决定是否走系统 Intent 兜底
 *
 * 设计原则：
 *  - 底层异常时统一返回 `{ ok:false, reason, message }` 给 JS 侧
 *  - 暴露 5 个 ReactMethod：
 *      · isSupported(promise)            底层是否可用
 *      · hasPermission(promise)          是否已获得日历读写权限
 *      · addEvent(options, promise)      预约写入 / 更新
 *      · removeEvent(businessId, promise) 取消预约
 *      · listEvents(businessIds, promise) 查询仍存在的事件
 */
class LiveCalendarModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks up this native module under the name returned here.
     */
    override fun getName(): String = NAME

    /**
     * A getter, not a stored field, so every access reads the resolver from the current
     * application context.
     */
    private val contentResolver
        get() = reactApplicationContext.contentResolver

    /**
     * Re-fetched on each access; all event-id bookkeeping goes through this one private
     * preferences file.
     */
    private val prefs: SharedPreferences
        get() = reactApplicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    /**
     * For example, business id "abc" becomes the key "event_abc".
     */
    private fun spKey(businessId: String): String = "$SP_KEY_PREFIX$businessId"

    // ==================== 暴露给 JS 的方法 ====================

    /** 系统日历数据库是否可用（日历 Provider 能否被打开） */
    @ReactMethod
    fun isSupported(promise: Promise) {
        // Set to true only when the query returns a non-null cursor; use closes the cursor
        // straight away because only reachability is tested.
        var ok = false
        try {
            contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID),
                null,
                null,
                null
            )?.use { ok = true }
        } catch (e: Exception) {
            Log.w(TAG, "isSupported: 日历 Provider 不可用", e)
        }
        // Resolves false both on a null cursor and on any exception, so JavaScript always receives
        // a boolean.
        promise.resolve(ok)
    }

    /** 是否已获得日历读写权限 */
    @ReactMethod
    fun hasPermission(promise: Promise) {
        // Both read and write permissions must be granted; see checkPermission.
        promise.resolve(checkPermission())
    }

    /** 预约直播：写入系统日历，返回结构化结果 */
    @ReactMethod
    fun addEvent(options: ReadableMap, promise: Promise) {
        // The string at key, or null when the key is absent (the map's getter throws for it).
        fun optString(key: String) = if (options.hasKey(key)) options.getString(key) else null
        // A missing or all-blank value becomes an empty string, which the validation below
        // rejects.
        val businessId = optString("businessId")?.trim().orEmpty()
        val title = optString("title")?.trim().orEmpty()
        // JavaScript numbers arrive as doubles, so they are read with getDouble and truncated to
        // Long; an absent key gives 0, which fails validation.
        val startTimeMillis = if (options.hasKey("startTimeMillis")) {
            options.getDouble("startTimeMillis").toLong()
        } else 0L
        val endTimeMillis = if (options.hasKey("endTimeMillis")) {
            options.getDouble("endTimeMillis").toLong()
        } else 0L
        val description = optString("description")
        val location = optString("location")
        // A missing or null value falls back to 15 minutes. A fractional value is truncated. A
        // negative value passes here and is replaced later in insertReminder.
        val remindMinutes = if (options.hasKey("remindMinutes") && !options.isNull("remindMinutes")) {
            options.getDouble("remindMinutes").toInt()
        } else {
            DEFAULT_REMIND_MINUTES
        }
        // The fallback to the system calendar screen is on unless JavaScript passes false
        // explicitly.
        val allowIntentFallback = if (options.hasKey("allowIntentFallback")) {
            options.getBoolean("allowIntentFallback")
        } else true

        // Checked before permissions, so bad input always reports INVALID_PARAMS even when
        // permission is also missing.
        if (businessId.isEmpty() || title.isEmpty() || startTimeMillis <= 0) {
            promise.resolve(buildResult(false, "INVALID_PARAMS", "businessId / title / startTimeMillis 不能为空"))
            return
        }

        // A missing or non-increasing end gives a one-hour event: start 1_000_000 with end 0
        // yields 1_000_000 + 3_600_000 = 4_600_000.
        val finalEndMillis =
            if (endTimeMillis > startTimeMillis) endTimeMillis else startTimeMillis + 60 * 60 * 1000

        // Input errors are reported before permission errors; from here on every provider call
        // assumes both calendar permissions.
        if (!checkPermission()) {
            promise.resolve(buildResult(false, "NO_PERMISSION", "未获得日历读写权限"))
            return
        }

        try {
            // ① 先按 businessId 查询：已记下的事件若仍存在，直接更新，不新建
            val existingId = resolveEventId(businessId)
            // Update path: the event's calendar must still be readable and the update must touch
            // at least one row, otherwise control falls through to a fresh insert.
            if (existingId != null) {
                val existCalId = calendarIdOfEvent(existingId)
                if (existCalId != null &&
                    updateEvent(existingId, title, description, location, startTimeMillis, finalEndMillis)
                ) {
                    // Reminders are cleared before one is re-added, so repeated reservations keep
                    // a single reminder; reminderAdded is reported true without checking
                    // insertReminder's result.
                    clearReminders(existingId)
                    insertReminder(existingId, remindMinutes)
                    promise.resolve(
                        buildResult(
                            ok = true,
                            reason = "OK",
                            eventId = existingId,
                            calendarId = existCalId,
                            reminderAdded = true
                        )
                    )
                    return
                }
                // Removing the key keeps a failed id from being resolved again from preferences
                // before the new id is stored below.
                Log.w(TAG, "addEvent: 事件 $existingId 更新失败，转为新建")
                // 更新不成：丢弃旧记录，按下面流程新建
                prefs.edit().remove(spKey(businessId)).apply()
            }

            // ② 挑选可写日历
            val candidate = pickWritableCalendar()
            // No candidate at all, not even a newly created own calendar.
            if (candidate == null) {
                // Even when the intent opens, ok stays false because nothing was written;
                // viaIntent tells JavaScript that the user was sent to the calendar app.
                if (allowIntentFallback &&
                    launchCalendarInsertIntent(businessId, title, description, location, startTimeMillis, finalEndMillis)
                ) {
                    promise.resolve(
                        buildResult(
                            ok = false,
                            reason = "NO_WRITABLE_CALENDAR",
                            message = "手机上没有可写入的日历账户，已打开系统日历，请手动保存",
                            viaIntent = true
                        )
                    )
                    return
                }
                promise.resolve(buildResult(false, "NO_WRITABLE_CALENDAR", "手机上没有可写入的日历账户"))
                return
            }

            // ③ 插入事件；失败则排除该日历，换一个可写日历再试一次
            var calId = candidate.id
            // calId and accountName are vars so the retry below can switch them to the second
            // calendar; the result reports whichever calendar actually took the event.
            var accountName: String? = candidate.accountName
            // insertEvent itself tries a full and a reduced field set, so this line can make up to
            // two insert attempts.
            var insertedId = insertEvent(calId, businessId, title, description, location, startTimeMillis, finalEndMillis)
            // One retry on a different calendar; passing excluding also stops pickWritableCalendar
            // from creating another own calendar.
            if (insertedId == null) {
                pickWritableCalendar(excluding = calId)?.let { cand ->
                    calId = cand.id
                    accountName = cand.accountName
                    insertedId = insertEvent(calId, businessId, title, description, location, startTimeMillis, finalEndMillis)
                }
            }

            // Both calendars, each with both field sets, failed; the reported reason is the same
            // whether or not the fallback intent opens.
            if (insertedId == null) {
                if (allowIntentFallback &&
                    launchCalendarInsertIntent(businessId, title, description, location, startTimeMillis, finalEndMillis)
                ) {
                    promise.resolve(
                        buildResult(
                            ok = false,
                            reason = "INSERT_FAILED",
                            message = "写入日历失败，已打开系统日历，请手动保存",
                            viaIntent = true
                        )
                    )
                    return
                }
                promise.resolve(buildResult(false, "INSERT_FAILED", "写入日历失败"))
                return
            }

            // ④ 记住系统日历事件 id，后续预约/取消据此增删改
            prefs.edit().putLong(spKey(businessId), insertedId).apply()
            // Unlike the update path, reminderAdded here reflects insertReminder's real result.
            val reminderAdded = insertReminder(insertedId, remindMinutes)
            promise.resolve(
                buildResult(
                    ok = true,
                    reason = "OK",
                    eventId = insertedId,
                    calendarId = calId,
                    accountName = accountName,
                    reminderAdded = reminderAdded
                )
            )
        } catch (e: Exception) {
            // Any unexpected exception in the flow becomes INSERT_FAILED, carrying the exception
            // message when there is one.
            Log.e(TAG, "addEvent 异常", e)
            promise.resolve(buildResult(false, "INSERT_FAILED", e.message ?: "写入日历异常"))
        }
    }

    /** 取消预约：按 businessId 找到之前入库的日历事件并删除 */
    @ReactMethod
    fun removeEvent(businessId: String, promise: Promise) {
        // Trimmed so the key matches the one addEvent stored, since addEvent also trims.
        val key = businessId.trim()
        if (key.isEmpty()) {
            promise.resolve(buildResult(false, "INVALID_PARAMS", "businessId 不能为空"))
            return
        }
        if (!checkPermission()) {
            promise.resolve(buildResult(false, "NO_PERMISSION", "未获得日历读写权限"))
            return
        }
        try {
            // resolveEventId may find the event through its custom URI even when the preference
            // entry is gone.
            val eventId = resolveEventId(key)
            // A missing event is not an error; removed simply stays false.
            val removed = if (eventId != null) deleteEventById(eventId) else false
            // 无论是否删除成功，都清掉记录
            prefs.edit().remove(spKey(key)).apply()
            // ok is true whenever no exception occurred; removed says whether a row was actually
            // deleted.
            promise.resolve(buildResult(true, "OK", removed = removed))
        } catch (e: Exception) {
            Log.e(TAG, "removeEvent 异常", e)
            promise.resolve(buildResult(false, "DELETE_FAILED", e.message ?: "删除日历事件异常"))
        }
    }

    /** 查询一批业务 id 对应的系统日历事件是否还存在，返回仍存在的 businessId + eventId */
    @ReactMethod
    fun listEvents(businessIds: ReadableArray, promise: Promise) {
        // Without permission, JavaScript gets an empty array rather than an error map, the same
        // shape as "no events exist".
        if (!checkPermission()) {
            promise.resolve(Arguments.createArray())
            return
        }
        val array = Arguments.createArray()
        try {
            // Each lookup calls resolveEventId, which also deletes preference entries whose events
            // are gone, so listing has this clean-up side effect.
            for (i in 0 until businessIds.size()) {
                val key = businessIds.getString(i)?.trim().orEmpty()
                // Blank or null entries are skipped rather than reported.
                if (key.isEmpty()) continue
                // Ids with no surviving event are left out, so the output holds only reservations
                // that still exist.
                val eventId = resolveEventId(key) ?: continue
                val item = Arguments.createMap()
                item.putString("businessId", key)
                // Event ids are sent as doubles because the bridge map has no long type.
                item.putDouble("eventId", eventId.toDouble())
                array.pushMap(item)
            }
        } catch (e: Exception) {
            // An exception ends the loop early; entries already collected are still resolved.
            Log.e(TAG, "listEvents 异常", e)
        }
        promise.resolve(array)
    }

    // ==================== 内部实现 ====================

    /** 当前是否已获得日历读写权限 */
    private fun checkPermission(): Boolean {
        // Uses the context's own permission check, which reflects runtime grants.
        val read = reactApplicationContext.checkSelfPermission(Manifest.permission.READ_CALENDAR)
        val write = reactApplicationContext.checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
        return read == PackageManager.PERMISSION_GRANTED &&
            write == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 挑一个写入目标：本模块自建日历 → 新建自有本地日历 →
     * 其它可写日历（本地类 > 主日历 > Google > 其它，可见优先，id 大者优先）。
     * [excluding] 非空时排除该日历，且不再新建自有日历。
     */
    private fun pickWritableCalendar(excluding: Long? = null): CalendarCandidate? {
        // Every candidate has at least contributor access and is not a holiday or birthday
        // calendar, as filtered in queryWritableCalendars.
        val all = queryWritableCalendars().filter { excluding == null || it.id != excluding }
        // 首选本模块自建的日历
        all.firstOrNull { it.isOwnCalendar() }?.let { return it }
        // Creating an own calendar is tried only on the first pick, so a retry after a failed
        // insert cannot create a second one.
        if (excluding == null) {
            val created = insertLocalCalendar()
            if (created != null) {
                Log.i(TAG, "已自建「九龄乐播」本地日历 id=$created")
                return buildOwnCandidate(created)
            }
            // Creation was refused; selection continues with the calendars already on the device.
            Log.w(TAG, "自建「九龄乐播」被 ROM 拒绝，退回系统已有日历")
        }
        if (all.isNotEmpty()) {
            // Lowest priority wins, then visible before hidden, then the larger id: two primary
            // calendars with ids 3 and 8, both visible, give id 8.
            return all.minWithOrNull(
                compareBy<CalendarCandidate> { it.priority() }
                    .thenByDescending { it.visible }
                    .thenByDescending { it.id }
            )
        }
        // On a retry with nothing left after exclusion, there is no further fallback.
        if (excluding != null) return null
        // Reached only when creation at the top already failed and no candidates exist, so
        // creation is attempted a second time.
        return insertLocalCalendar()?.let {
            Log.i(TAG, "系统无可写日历，已自建「九龄乐播」id=$it")
            buildOwnCandidate(it)
        }
    }

    /**
     * Built from constants rather than read back from the provider; the values match what
     * insertLocalCalendar writes, so isOwnCalendar accepts it.
     */
    private fun buildOwnCandidate(calId: Long): CalendarCandidate = CalendarCandidate(
        id = calId,
        accountName = LOCAL_ACCOUNT_NAME,
        accountType = CalendarContract.ACCOUNT_TYPE_LOCAL,
        displayName = LOCAL_ACCOUNT_NAME,
        accessLevel = CalendarContract.Calendars.CAL_ACCESS_OWNER,
        isPrimary = true,
        visible = true
    )

    /** 列出可写日历（访问级别不低于贡献者，排除节假日/生日类） */
    private fun queryWritableCalendars(): List<CalendarCandidate> {
        // Only these columns are read; each index is checked for -1 below so a provider without a
        // column still yields candidates.
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.VISIBLE
        )
        val list = mutableListOf<CalendarCandidate>()
        try {
            contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)
                ?.use { cursor ->
                    val idIdx = cursor.getColumnIndex(CalendarContract.Calendars._ID)
                    val accountIdx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
                    val typeIdx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)
                    val nameIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                    val levelIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
                    val primIdx = cursor.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY)
                    val visibleIdx = cursor.getColumnIndex(CalendarContract.Calendars.VISIBLE)
                    while (cursor.moveToNext()) {
                        // A missing access-level column counts as 0, which the next check drops.
                        val level = if (levelIdx >= 0) cursor.getInt(levelIdx) else 0
                        // Calendars below contributor access cannot accept new events from this
                        // module.
                        if (level < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                        val displayName = if (nameIdx >= 0) cursor.getString(nameIdx) else null
                        val accountType = if (typeIdx >= 0) cursor.getString(typeIdx) else null
                        // Holiday, birthday and lunar-style calendars are excluded even when they
                        // report write access.
                        if (isReadOnlyLikeCalendar(accountType, displayName)) continue
                        // A missing id becomes -1 and is dropped after the loop; a missing
                        // visibility column counts as visible, while a missing primary column
                        // counts as not primary.
                        list.add(
                            CalendarCandidate(
                                id = if (idIdx >= 0) cursor.getLong(idIdx) else -1,
                                accountName = if (accountIdx >= 0) cursor.getString(accountIdx) else null,
                                accountType = accountType,
                                displayName = displayName,
                                accessLevel = level,
                                isPrimary = primIdx >= 0 && cursor.getInt(primIdx) == 1,
                                visible = visibleIdx < 0 || cursor.getInt(visibleIdx) == 1
                            )
                        )
                    }
                }
        } catch (e: Exception) {
            Log.w(TAG, "queryWritableCalendars 失败", e)
        }
        // Keeps only real ids, which also drops rows whose id column was absent.
        return list.filter { it.id > 0 }
    }

    /** 节假日 / 生日 / 农历等只读类日历 */
    private fun isReadOnlyLikeCalendar(accountType: String?, displayName: String?): Boolean {
        // The account type is compared in lower case; the display name is matched literally
        // against the Chinese keywords below.
        val type = accountType?.lowercase().orEmpty()
        if (type.contains("holiday") || type.contains("birthday")) return true
        val name = displayName.orEmpty()
        return name.contains("节假日") || name.contains("节日") ||
            name.contains("假日") || name.contains("生日") || name.contains("农历")
    }

    /**
     * 以同步适配器身份新建本模块自有的本地日历（LOCAL 账户，OWNER 访问级别）。
     * 成功返回日历 id，被拒绝返回 null。
     */
    private fun insertLocalCalendar(): Long? {
        // The calendar provider accepts new calendars only through a sync-adapter URI that carries
        // the account name and type as query parameters.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, LOCAL_ACCOUNT_NAME)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, LOCAL_ACCOUNT_NAME)
            // 0xFFFF7A16 is a Long literal in Kotlin; toInt keeps its low 32 bits as the ARGB int
            // the column expects.
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFFFF7A16.toInt())
            // Owner access puts this calendar at the top of the access-level filter in
            // queryWritableCalendars.
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        return try {
            // The new calendar id is parsed from the returned row URI; a null URI or a thrown
            // exception gives null.
            contentResolver.insert(uri, values)?.let { ContentUris.parseId(it) }
        } catch (e: Exception) {
            Log.w(TAG, "insertLocalCalendar 被 ROM 拒绝", e)
            null
        }
    }

    /**
     * 在目标日历上写入事件。
     * 先试「全字段」，失败再降级到「仅基础字段」。两次都失败才返回 null。
     */
    private fun insertEvent(
        calendarId: Long,
        businessId: String,
        title: String,
        description: String?,
        location: String?,
        startTimeMillis: Long,
        endTimeMillis: Long
    ): Long? {
        // The first pass uses strict values, the second a reduced set. Events from the second pass
        // lack CUSTOM_APP_URI, so they can be found again only through the preference entry.
        for (strict in listOf(true, false)) {
            try {
                val values = buildEventValues(
                    calendarId, businessId, title, description, location,
                    startTimeMillis, endTimeMillis, strict
                )
                val uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                // Returns on the first pass that yields a row URI; a null URI, like an exception,
                // moves on to the next pass.
                if (uri != null) return ContentUris.parseId(uri)
            } catch (e: Exception) {
                Log.w(TAG, "insertEvent(full=$strict) 失败", e)
            }
        }
        return null
    }

    /** 原地更新已存在的事件（按 \_id）。失败返回 false，调用方转为新建 */
    private fun updateEvent(
        eventId: Long,
        title: String,
        description: String?,
        location: String?,
        startTimeMillis: Long,
        endTimeMillis: Long
    ): Boolean {
        return try {
            // Null text is written as an empty string so an update clears old text;
            // buildEventValues instead leaves empty fields out.
            val values = ContentValues().apply {
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DESCRIPTION, description ?: "")
                put(CalendarContract.Events.EVENT_LOCATION, location ?: "")
                put(CalendarContract.Events.DTSTART, startTimeMillis)
                put(CalendarContract.Events.DTEND, endTimeMillis)
                // The device's current default zone is written on every update, as on insert.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            // Zero affected rows counts as failure, which sends addEvent down the insert path.
            contentResolver.update(uri, values, null, null) > 0
        } catch (e: Exception) {
            Log.w(TAG, "updateEvent 失败 eventId=$eventId", e)
            false
        }
    }

    /**
     * Builds the insert values. strict adds alarm, status, availability and the package plus
     * business URI used by findEventIdByCustomUri; the reduced set keeps only the fields needed
     * for a timed event.
     */
    private fun buildEventValues(
        calendarId: Long,
        businessId: String,
        title: String,
        description: String?,
        location: String?,
        startTimeMillis: Long,
        endTimeMillis: Long,
        strict: Boolean
    ): ContentValues = ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, calendarId)
        put(CalendarContract.Events.TITLE, title)
        // Null or empty text is omitted rather than written as an empty string.
        if (!TextUtils.isEmpty(description)) put(CalendarContract.Events.DESCRIPTION, description)
        if (!TextUtils.isEmpty(location)) put(CalendarContract.Events.EVENT_LOCATION, location)
        put(CalendarContract.Events.DTSTART, startTimeMillis)
        put(CalendarContract.Events.DTEND, endTimeMillis)
        put(CalendarContract.Events.ALL_DAY, 0)
        // Times are absolute millis; the zone only tells the provider how to present them.
        put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        if (strict) {
            put(CalendarContract.Events.HAS_ALARM, 1)
            put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
            put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            // 业务唯一 URI，供按 businessId 反查事件
            put(CalendarContract.Events.CUSTOM_APP_PACKAGE, reactApplicationContext.packageName)
            put(CalendarContract.Events.CUSTOM_APP_URI, bizUri(businessId))
        }
    }

    /** 插入提醒。优先 alert，失败再退 default，仍失败返回 false（事件本身已入库） */
    private fun insertReminder(eventId: Long, minutes: Int): Boolean {
        // Negative minutes fall back to the default: -5 becomes 15, while 0 stays 0 and means a
        // reminder at the start time.
        val safeMinutes = if (minutes < 0) DEFAULT_REMIND_MINUTES else minutes
        // The alert method is tried first, the default method second; the first successful insert
        // returns true.
        for (method in intArrayOf(CalendarContract.Reminders.METHOD_ALERT, CalendarContract.Reminders.METHOD_DEFAULT)) {
            try {
                val values = ContentValues().apply {
                    put(CalendarContract.Reminders.EVENT_ID, eventId)
                    put(CalendarContract.Reminders.MINUTES, safeMinutes)
                    put(CalendarContract.Reminders.METHOD, method)
                }
                if (contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values) != null) {
                    return true
                }
            } catch (e: Exception) {
                Log.w(TAG, "insertReminder(method=$method) 失败", e)
            }
        }
        return false
    }

    /** 清掉事件原有提醒（更新时重建，避免重复提醒累积） */
    private fun clearReminders(eventId: Long) {
        try {
            // Deletes every reminder row of the event, not just one added by this module.
            contentResolver.delete(
                CalendarContract.Reminders.CONTENT_URI,
                "${CalendarContract.Reminders.EVENT_ID} = ?",
                arrayOf(eventId.toString())
            )
        } catch (e: Exception) {
            Log.w(TAG, "clearReminders 失败 eventId=$eventId", e)
        }
    }

    /** 业务唯一 URI（写入事件的 customAppUri，用于反查） */
    private fun bizUri(businessId: String): String = "$BIZ_URI_PREFIX$businessId"

    /** 由 businessId 解析到仍存在的系统日历事件 id（SP 记录 → customAppUri 反查） */
    private fun resolveEventId(businessId: String): Long? {
        // A stored id is trusted only if the event still exists; otherwise its preference entry is
        // removed before the URI lookup.
        readEventIdFromPrefs(businessId)?.let { id ->
            if (eventExists(id)) return id
            // 记下的事件已不存在：清掉记录
            prefs.edit().remove(spKey(businessId)).apply()
        }
        // This lookup finds events only when they were inserted with strict values or saved
        // through the fallback intent with the same URI; an id found here is not written back to
        // preferences.
        return findEventIdByCustomUri(businessId)
    }

    private fun readEventIdFromPrefs(businessId: String): Long? = try {
        val key = spKey(businessId)
        // A stored value of 0 or less, or a read failure, is treated as no record.
        if (prefs.contains(key)) prefs.getLong(key, -1).takeIf { it > 0 } else null
    } catch (e: Exception) {
        null
    }

    /**
     * True only when the by-id query returns at least one row; a null cursor or an exception
     * counts as missing.
     */
    private fun eventExists(eventId: Long): Boolean = try {
        contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            arrayOf(CalendarContract.Events._ID),
            null,
            null,
            null
        )?.use { it.moveToFirst() } ?: false
    } catch (e: Exception) {
        false
    }

    private fun findEventIdByCustomUri(businessId: String): Long? {
        return try {
            // With several matching events, only the first row returned is used.
            contentResolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.CUSTOM_APP_URI} = ?",
                arrayOf(bizUri(businessId)),
                null
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
        } catch (e: Exception) {
            Log.w(TAG, "findEventIdByCustomUri 失败", e)
            null
        }
    }

    /** 取事件所在日历 id，查不到返回 null */
    private fun calendarIdOfEvent(eventId: Long): Long? = try {
        // Also acts as an existence check in addEvent's update path.
        contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            arrayOf(CalendarContract.Events.CALENDAR_ID),
            null, null, null
        )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
    } catch (e: Exception) {
        Log.w(TAG, "calendarIdOfEvent 失败 eventId=$eventId", e)
        null
    }

    /** 查询日历所属账户（供同步适配器删除用） */
    private fun accountOfCalendar(calendarId: Long): Pair<String, String>? = try {
        // Both account columns must be non-null, because the sync-adapter delete needs both.
        contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId),
            arrayOf(CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE),
            null, null, null
        )?.use { c ->
            if (c.moveToFirst()) {
                val name = c.getString(0)
                val type = c.getString(1)
                if (name != null && type != null) name to type else null
            } else null
        }
    } catch (e: Exception) {
        null
    }

    /** 按事件 id 删除：先普通删除，失败再以同步适配器身份删一次 */
    private fun deleteEventById(eventId: Long): Boolean {
        // Non-positive ids are rejected before any provider call.
        if (eventId <= 0) return false
        val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        try {
            // A normal delete is tried first; zero rows or an exception leads to the sync-adapter
            // retry.
            if (contentResolver.delete(eventUri, null, null) > 0) return true
        } catch (e: Exception) {
            Log.w(TAG, "deleteEventById 普通删除失败 eventId=$eventId", e)
        }
        // The retry needs the event's calendar and that calendar's account; if either lookup
        // fails, the delete is reported as not done.
        val calId = calendarIdOfEvent(eventId) ?: return false
        val account = accountOfCalendar(calId) ?: return false
        return try {
            val uri = CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.first)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.second)
                .build()
            contentResolver.delete(ContentUris.withAppendedId(uri, eventId), null, null) > 0
        } catch (e: Exception) {
            Log.w(TAG, "deleteEventById 同步适配器删除失败 eventId=$eventId", e)
            false
        }
    }

    /** 兜底：唤起系统日历，由用户手动保存 */
    private fun launchCalendarInsertIntent(
        businessId: String,
        title: String,
        description: String?,
        location: String?,
        startTimeMillis: Long,
        endTimeMillis: Long
    ): Boolean {
        // May be null when no activity is in the foreground; then the application context starts
        // the intent.
        val activity = reactApplicationContext.currentActivity
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.Events.TITLE, title)
            if (!TextUtils.isEmpty(description)) {
                putExtra(CalendarContract.Events.DESCRIPTION, description)
            }
            if (!TextUtils.isEmpty(location)) {
                putExtra(CalendarContract.Events.EVENT_LOCATION, location)
            }
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTimeMillis)
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeMillis)
            putExtra(CalendarContract.Events.ALL_DAY, false)
            // The same package and business URI as a strict insert, so an event the user saves
            // this way may later be found by findEventIdByCustomUri.
            putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, reactApplicationContext.packageName)
            putExtra(CalendarContract.Events.CUSTOM_APP_URI, bizUri(businessId))
            // Needed when starting from the application context, which has no task of its own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            // True means only that the calendar screen was started, not that the user saved the
            // event.
            if (activity != null) activity.startActivity(intent)
            else reactApplicationContext.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "launchCalendarInsertIntent 失败", e)
            false
        }
    }

    /**
     * Builds the map every JavaScript call receives, for example {ok:true, reason:"OK",
     * eventId:42, calendarId:5, viaIntent:false, reminderAdded:true}.
     */
    private fun buildResult(
        ok: Boolean,
        reason: String,
        message: String? = null,
        eventId: Long? = null,
        calendarId: Long? = null,
        accountName: String? = null,
        viaIntent: Boolean = false,
        reminderAdded: Boolean = false,
        removed: Boolean? = null
    ): WritableMap = Arguments.createMap().apply {
        putBoolean("ok", ok)
        putString("reason", reason)
        // Empty or null strings are left out, so JavaScript sees the key as absent.
        if (!TextUtils.isEmpty(message)) putString("message", message)
        if (eventId != null) putDouble("eventId", eventId.toDouble())
        if (calendarId != null) putDouble("calendarId", calendarId.toDouble())
        if (!TextUtils.isEmpty(accountName)) putString("accountName", accountName)
        // viaIntent and reminderAdded are always present, defaulting to false, while eventId,
        // calendarId and removed appear only when given.
        putBoolean("viaIntent", viaIntent)
        putBoolean("reminderAdded", reminderAdded)
        if (removed != null) putBoolean("removed", removed)
    }

    /** 可写日历候选项 */
    private data class CalendarCandidate(
        val id: Long,
        val accountName: String?,
        val accountType: String?,
        val displayName: String?,
        val accessLevel: Int,
        val isPrimary: Boolean,
        val visible: Boolean
    ) {
        /** 数值越小越优先 */
        fun priority(): Int = when {
            // For example a local account gives 0, a primary calendar 1, a type containing
            // "google" 2 and anything else 3; isLocalAccount takes precedence over isPrimary.
            isLocalAccount() -> 0          // 首选：本地 / 本机类日历
            isPrimary -> 1                 // 次选：主日历
            // Case-insensitive substring match on the account type.
            accountType?.contains("google", true) == true -> 2
            else -> 3
        }

        /** 是否为本地 / 本机类日历账户 */
        fun isLocalAccount(): Boolean {
            val type = accountType?.lowercase().orEmpty()
            // An account type containing "google" is never local, even with an account name such
            // as "Phone".
            if (type.contains("google")) return false
            val name = accountName.orEmpty()
            // Any one of these type or name patterns is enough to treat the account as local.
            return type == CalendarContract.ACCOUNT_TYPE_LOCAL.lowercase() ||
                type.endsWith(".local") ||
                type.contains("localcalendar") ||
                name.equals("Phone", ignoreCase = true) ||
                name.contains("本地")
        }

        /** 是否为本模块自建的本地日历 */
        fun isOwnCalendar(): Boolean {
            val type = accountType.orEmpty()
            // Only the provider's local account type qualifies, compared without case.
            if (!type.equals(CalendarContract.ACCOUNT_TYPE_LOCAL, ignoreCase = true)) return false
            val name = accountName.orEmpty()
            // Both the current and the legacy account name count, so a calendar created under
            // either name is reused instead of a new one being made.
            return name == LOCAL_ACCOUNT_NAME || name == LOCAL_LEGACY_ACCOUNT_NAME
        }
    }

    companion object {
        /**
         * Log tag for every message in this module.
         */
        private const val TAG = "LiveCalendarModule"
        private const val NAME = "LiveCalendarModule"

        // SharedPreferences：记住每条直播对应的系统日历事件 id
        private const val SP_NAME = "mivemex_live_calendar"
        /**
         * Prefix for preference keys; spKey appends the business id to it.
         */
        private const val SP_KEY_PREFIX = "event_"

        /**
         * Used both when remindMinutes is missing and when it is negative.
         */
        private const val DEFAULT_REMIND_MINUTES = 15

        /**
         * Alias of the provider's owner level, written when the module creates its own calendar.
         */
        private const val CAL_ACCESS_OWNER = CalendarContract.Calendars.CAL_ACCESS_OWNER

        // 自建本地日历的账户名 / 展示名
        private const val LOCAL_ACCOUNT_NAME = "九龄乐播"
        // 旧版自建日历使用的账户名
        private const val LOCAL_LEGACY_ACCOUNT_NAME = "com.mivemex"
        private const val APP_CALENDAR_NAME = "九龄乐播"
        /**
         * Prefix for the per-reservation CUSTOM_APP_URI; bizUri appends the business id, and
         * findEventIdByCustomUri matches the full string exactly.
         */
        private const val BIZ_URI_PREFIX = "mivemex://live-reserve/"
    }
}
