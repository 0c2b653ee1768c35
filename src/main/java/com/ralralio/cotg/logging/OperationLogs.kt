/*
 * Records per-user operation log entries in a local SQLite table, removes entries older than the
 * retention setting, queries them back, and exports them as CSV rows. Logging calls pass through
 * enqueueEntry, which checks retention and runs insertEntry on an IO coroutine; insertEntry may
 * purge old rows, inserts the new one, then hands an EntryNotifier to the app dispatcher and fires
 * entryCallback. checkLoggingConfig stores the server's clear and retention settings and, when the
 * server asks for logs, calls sendLogs. sendLogs builds rows from queryEntries and either posts
 * JSON to a URL or passes them to Apollo, guarded by sendInProgress and the per-user LastLogsSent
 * time. Times are stored as epoch seconds and retention is counted in days.
 */
package com.ralralio.cotg.logging

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.ConnectionConfig
import app.util.getUserLong
import app.util.putUserLong
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.remote.Apollo
import com.ralralio.utility.http.HttpClient
import com.objectiflune.captureonthego.R
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import com.ralralio.utility.DateConverter

object OperationLogs {
    /**
     * Resolved lazily on first access, so the application instance must exist by then.
     */
    val logsExportDir: File by lazy {
        Cotg.getInstance().getDir("logs", Context.MODE_PRIVATE)
    }
    /**
     * Claimed by sendLogs so only one send runs at a time; a concurrent call that finds it set
     * returns without sending.
     */
    private val sendInProgress = AtomicBoolean(false)

    /**
     * Invoked after each insert on the IO coroutine that ran insertEntry, not on the main thread.
     */
    var entryCallback: (() -> Unit)? = null
    
    /**
     * The parameter order differs from logSuccess: source comes first here, action first there.
     */
    fun logSuccessNow(source: LogSource, action: LogAction, context: String, user: String) {
        logSuccess(action, source, context, user, Date())
    }

    fun logSuccess(action: LogAction, source: LogSource, context: String, user: String, time: Date = Date()) {
        // "S" in the Result column marks success; logError writes "E".
        enqueueEntry(action, source, context, "S", user, time)
    }

    fun logErrorWithDefaults(source: LogSource, action: LogAction, message: String, user: String, level: String? = null) {
        logError(action, source, message, user, level, Date())
    }

    /**
     * A non-empty level is appended to the context, so "Upload failed" with level "WARN" is stored
     * as "Upload failed - WARN"; a null or empty level leaves the context unchanged.
     */
    fun logError(action: LogAction, source: LogSource, context: String, user: String, level: String?, time: Date = Date()) {
        val lev = level
        if (lev.isNullOrEmpty()) {
            enqueueEntry(action, source, context, "E", user, time)
        } else {
            enqueueEntry(action, source, "$context - $lev", "E", user, time)
        }
    }

    private fun enqueueEntry(action: LogAction, source: LogSource, context: String?, success: String?, user: String?, time: Date) {
        // The retention preference is stored as a string, with the resource default as fallback;
        // toInt runs on the caller's thread outside any try, so a non-numeric value throws
        // NumberFormatException to the caller.
        val retention = (AppPrefs.get(Cotg.getInstance()).getString(AutoDownloadSettings.PrefKeys.logRetentionKey, null)
            ?: Cotg.getInstance().getString(R.string.pref_log_retention_default)).toInt()
        // A retention of zero days disables logging
        if (retention > 0) {
            // Fire-and-forget: the caller does not wait for the insert, and the row carries the
            // time captured at the call rather than at insertion.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    insertEntry(time, source, action, context,success, user);
                } catch (e: Throwable) {
                    // A failure is only written to logcat, and the entry is lost.
                    Log.w("OperationLogs", e)
                }
            }
        }
    }

    private fun insertEntry(time: Date, source: LogSource, action: LogAction, context: String?, success: String?, user: String?) {
        val values = ContentValues()
        values.put("User", user)
        // Stored as epoch seconds, matching the second-based comparisons in the purge and in
        // queryEntries.
        values.put("Time", DateConverter.toEpochSeconds(time))
        values.put("Source", source.value)
        values.put("Action", action.value)
        values.put("Context", context)
        values.put("Result", success)
        try {
            // uptimeMillis counts from boot and is unaffected by wall-clock changes; since
            // lastCleanupTime starts at 0, the first insert after process start purges whenever
            // uptime already exceeds 15 minutes.
            val now = SystemClock.uptimeMillis()
            // Purge expired entries at most once every 15 minutes
            val purge = synchronized(this) {
                val due = now - lastCleanupTime >= 15 * 60 * 1000
                if (due)
                    lastCleanupTime = now
                due
            }
            if (purge) {
                val retention = (AppPrefs.get(Cotg.getInstance()).getString(AutoDownloadSettings.PrefKeys.logRetentionKey, null)
                    ?: Cotg.getInstance().getString(R.string.pref_log_retention_default)).toInt()
                // With retention 7 and a current time of 1,000,000 s, threshold is 1,000,000 −
                // 604,800 = 395,200, and every row with Time below that is deleted.
                val threshold = System.currentTimeMillis() / 1000 - retention.toLong() * 24 * 3600
                LogDatabase.writableDatabase.delete("LogEntry", "`Time` < ?", arrayOf(threshold.toString()))
            }
            LogDatabase.writableDatabase.insert("LogEntry", null, values)
            // Same throttle with a one-hour window: inactive is true only for the first insert in
            // each hour and is passed to EntryNotifier as its last argument.
            val inactive = synchronized(this) {
                val due = now - lastSyncTime >= 60 * 60 * 1000
                if (due)
                    lastSyncTime = now
                due
            }
            // Runs on the app dispatcher's executor rather than on the IO coroutine.
            Cotg.getInstance().dispatcher.executor.execute(
                EntryNotifier(this, time, source, action, context, success, user, inactive));
            entryCallback?.invoke()
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not swallowed by the general catch below.
            throw e
        } catch (e: Throwable) {
            Log.w("OperationLogs", e.message ?: e.javaClass.name)
        }
    }

    /**
     * Both hold uptime-millisecond stamps and are read and written only inside synchronized(this)
     * on this object.
     */
    private var lastSyncTime = 0L
    private var lastCleanupTime = 0L

    /**
     * Returns one user's entries inside the retention window, optionally narrowed by action and
     * time bounds; sort is passed as the ORDER BY clause, and a failure yields whatever rows were
     * read before it.
     */
    fun queryEntries(
        action: LogAction?,
        sort: String?,
        user: String?,
        minTime: Date?,
        maxTime: Date?
    ): List<LogEntry> {
        var minTimestamp = (AppPrefs.get(Cotg.getInstance()).getString(AutoDownloadSettings.PrefKeys.logRetentionKey, null)
            ?: Cotg.getInstance().getString(R.string.pref_log_retention_default)).toInt().let {
            // A retention of zero returns no entries at all; otherwise the cutoff is now minus
            // retention days, in seconds.
            if (it == 0) return emptyList()
            System.currentTimeMillis() / 1000 - it.toLong() * 24 * 3600
        }
        // Use minTime as the lower bound only when it is later than the retention cutoff.
        // Time is stored in seconds, so the Date bounds are converted from milliseconds.
        if (minTime != null && minTimestamp < minTime.time / 1000) {
            // With retention 7 at 1,000,000 s the cutoff is 395,200; a minTime of 500,000,000 ms
            // becomes 500,000 and replaces it, while an earlier minTime leaves the cutoff in
            // place.
            minTimestamp = minTime.time / 1000
        }
        // The user filter and the lower time bound are always applied; the other conditions are
        // added only when given.
        val whereParts = mutableListOf("`User` = ?", "`Time` >= ?")
        val whereArgs = mutableListOf<String?>(user, minTimestamp.toString())
        if (maxTime != null) {
            whereParts.add("`Time` <= ?")
            whereArgs.add((maxTime.time / 1000).toString())
        }
        if (action != null) {
            whereParts.add("`Action` = ?")
            // Compared as the numeric value's string, the same value insertEntry stores.
            whereArgs.add(action.value.toString())
        }
        val result = mutableListOf<LogEntry>()
        try {
            val cursor = LogDatabase.readableDatabase.query(
                "LogEntry", LogEntry.columns,
                whereParts.joinToString(" AND "), whereArgs.toTypedArray(), null, null, sort
            ) ?: return result
            // use closes the cursor even if reading a row throws; rows added before that stay in
            // the result.
            cursor.use {
                while (it.moveToNext()) {
                    result.add(LogEntry(it))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("OperationLogs", e.message ?: e.javaClass.name)
        }
        return result
    }

    /**
     * Database version 2; the helper opens or creates the file on the first readableDatabase or
     * writableDatabase access.
     */
    object LogDatabase :
        SQLiteOpenHelper(Cotg.getInstance(), "operation_logs.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            // A fresh install gets the full version-2 schema directly, including Source, so
            // onUpgrade is not needed there.
            db.execSQL("""CREATE TABLE `LogEntry` (
                `_id` INTEGER PRIMARY KEY NOT NULL,
                `User` TEXT NOT NULL,
                `Time` INTEGER NOT NULL,
                `Source` INTEGER NOT NULL,
                `Action` INTEGER NOT NULL,
                `Context` TEXT NOT NULL,
                `Result` TEXT NOT NULL
                )""")
            // These indices serve the per-user filter and the time-range queries and purges.
            db.execSQL("CREATE INDEX idx_LogEntry_User ON `LogEntry`(`User`)")
            db.execSQL("CREATE INDEX idx_LogEntry_Time ON `LogEntry`(`Time`)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Upgrading from version 1 adds Source with default 0, so existing rows satisfy NOT
            // NULL.
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE LogEntry ADD Source INTEGER NOT NULL DEFAULT 0")
            }
        }
    }

    /** Applies the server's logging config and answers its log request (MainActivity on start). */
    suspend fun flush(config: ConnectionConfig) = checkLoggingConfig(config)

    /** Deletes all of the user's entries ("delete all" in the log viewer). */
    fun clear(user: String) {
        // Runs synchronously on the caller's thread and ignores retention, removing every row for
        // that user.
        LogDatabase.writableDatabase.delete("LogEntry", "`User` = ?", arrayOf(user))
    }

    suspend fun checkLoggingConfig(config: ConnectionConfig) {
        try {
            // Without a user there is nothing to query or send, so the server config is not
            // fetched.
            if (config.user == null)
                return
            val apollo = Apollo(config)
            val loggingConfig = apollo.getLoggingConfig()

            // Only an explicit false disables clearing; a missing key counts as allowed.
            val allowClear = loggingConfig["allowClear"] != false
            val ctx = Cotg.getInstance()
            AppPrefs.get(ctx).edit().putBoolean("EnableClearLogs.logging", allowClear).apply()
            // A value that is not an Int, for example a Long, is treated as absent, and the
            // forced-retention flag is left as it was.
            val retentionDays = loggingConfig["retentionDays"] as? Int

            if (retentionDays != null) {
                // A non-negative value forces that retention on the device; a negative value
                // releases the forced setting but keeps the current retention.
                if (retentionDays >= 0) {
                    AppPrefs.get(ctx).edit().putBoolean("ForcedLogRetention.logging", true).apply()
                    AutoDownloadSettings.setLogRetention(retentionDays)
                } else {
                    AppPrefs.get(ctx).edit().putBoolean("ForcedLogRetention.logging", false).apply()
                }
            }

            // A log request is handled only when logRequestedTime is a Date; destination and the
            // range bounds are optional.
            val logRequestedTime = loggingConfig["logRequestedTime"] as? Date
            if (logRequestedTime != null) {
                val destination = loggingConfig["logRequestedDestination"] as? String
                val startTime = loggingConfig["logRequestedRangeStart"] as? Date
                val endTime = loggingConfig["logRequestedRangeEnd"] as? Date
                sendLogs(
                    config,
                    destination,
                    logRequestedTime,
                    startTime,
                    endTime
                )
            }
        }
        catch (e: CancellationException)
        {
            // Rethrown so cancelling the caller's coroutine still stops it, while other errors are
            // only written to logcat.
            throw e
        }
        catch (e:Throwable)
        {
            Log.w("OperationLogs", e.message ?: e.javaClass.name)
        }
    }

    @SuppressLint("HardwareIds", "QueryPermissionsNeeded")
    internal suspend fun sendLogs(
        config: ConnectionConfig,
        destination: String?,
        logRequestedTime: Date,
        startTime: Date?,
        endTime: Date?
    ) {
        val user = config.user
        val lastLogsSendTime =
            getUserLong(AppPrefs.get(Cotg.getInstance()), user, "LastLogsSent", 0L)
        // Sends only if the request is newer than this user's last recorded send: with
        // LastLogsSent at 1,000 ms and a request at 2,000 ms it sends, and a later config carrying
        // the same request time does not send again.
        if (lastLogsSendTime < logRequestedTime.time && user != null) {
            // The flag is cleared in finally even when building or sending throws.
            if (sendInProgress.compareAndSet(false, true)) {
                try {
                    val context = Cotg.getInstance()
                    val deviceId =
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    val deviceInfo =
                        "Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}"
                    // Created per call because SimpleDateFormat is not thread-safe; the UTC zone
                    // matches the literal 'Z' in the pattern.
                    val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    isoDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // No action filter and default order; the retention window still applies, so
                    // with retention zero only the header row is sent.
                    val entries = queryEntries(null, null, user, startTime, endTime)
                    val csv = mutableListOf<List<String>>()
                    // The header labels are the same as writeCsv's: each string is formatted with
                    // an empty argument and trimmed.
                    val header = arrayOf(context.getString(R.string.log_header_datetime, "")
                        .trim(), context.getString(R.string.log_header_event, "")
                        .trim(), context.getString(R.string.log_header_source, "")
                        .trim(), context.getString(R.string.log_header_description, "")
                        .trim(), context.getString(R.string.log_header_result, "").trim())
                    csv.add(header.toList())
                    for (i in entries.indices) {
                        val entry = entries[i]
                        val fields = listOf<String>(
                            isoDateFormat.format(entry.time),
                            context.getString(entry.action.textRessource),
                            context.getString(entry.source.textRessource),
                            LogAdapter.LogFormat.describeEntry(entry, context),
                            LogAdapter.LogFormat.resultLabel(entry)
                        )
                        csv.add(fields)
                    }
                    var success: Boolean
                    // A non-null destination that is not a mailto: address is treated as a URL for
                    // a direct JSON POST; a null or mailto: destination sends the rows through
                    // Apollo.
                    if (destination != null && !destination.startsWith("mailto:")) {
                        val request = JSONObject()
                        request.put("userId", user)
                        request.put("deviceId", deviceId)
                        request.put("systemInfo", deviceInfo)
                        request.put("requestTime", isoDateFormat.format(logRequestedTime))
                        if (startTime != null) {
                            request.put("rangeStart", isoDateFormat.format(startTime))
                        }
                        if (endTime != null) {
                            request.put("rangeEnd", isoDateFormat.format(endTime))
                        }
                        val csvJson = ArrayList<Any>(csv.size)
                        for (row in csv) {
                            csvJson.add(JSONArray(row))
                        }
                        // logs is an array of row arrays with the header row first.
                        request.put("logs", JSONArray(csvJson))
                        val sbuf = request.toString().toByteArray(Charsets.UTF_8)
                        val httpClient = HttpClient.create(context)
                        httpClient.post(destination, sbuf) { addHeader ->
                            addHeader("Content-Type", "application/json")
                        }.use {
                            // A non-2xx status only adds an error entry for this user; a thrown
                            // network error instead skips the LastLogsSent update and ends in
                            // checkLoggingConfig's catch.
                            if (it.statusCode !in 200..299) {
                                logErrorWithDefaults(
                                    LogSource.NA,
                                    LogAction.ERROR,
                                    "Sending logs, server replied with status ${it.statusCode}",
                                    user
                                )
                            }
                        }
                        // A server error is logged, but the request still counts as answered
                        success = true
                    } else {
                        val apollo = Apollo(config)
                        // Counts as sent only when Apollo returns exactly "OK".
                        success = apollo.sendLogs(deviceId, deviceInfo, logRequestedTime, ArrayList<Any?>(csv)) == "OK"
                    }
                    if (success) {
                        val now = java.util.Date()
                        // Stores the later of the request time and now, so a request time in the
                        // future also suppresses any later request dated up to that time.
                        AppPrefs.get(Cotg.getInstance()).edit().putUserLong(user, "LastLogsSent",
                            if (logRequestedTime.after(now)) logRequestedTime.time else now.time).apply()
                    }
                } finally {
                    sendInProgress.set(false)
                }
            }
        }
    }

    @Throws(IOException::class)
    fun writeCsv(entries: List<LogEntry>, writer: BufferedWriter, context: Context, writeHeader: Boolean) {
        if (writeHeader)
        {
            writer.write(LogAdapter.LogFormat.escapeCsv(context.getString(R.string.log_header_datetime, "").trim()))
            writer.write(",")
            writer.write(LogAdapter.LogFormat.escapeCsv(context.getString(R.string.log_header_event, "").trim()))
            writer.write(",")
            writer.write(LogAdapter.LogFormat.escapeCsv(context.getString(R.string.log_header_source, "").trim()))
            writer.write(",")
            writer.write(LogAdapter.LogFormat.escapeCsv(context.getString(R.string.log_header_description, "").trim()))
            writer.write(",")
            writer.write(LogAdapter.LogFormat.escapeCsv(context.getString(R.string.log_header_result, "").trim()))
            writer.write("\n")
        }
        // A per-call UTC formatter, for the same reason as in sendLogs.
        val isoDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        isoDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        for (entry in entries) {
            val dateStr = isoDateFormat.format(entry.time)
            writer.write(LogAdapter.LogFormat.escapeCsv(dateStr))
            writer.write(",")
            val actionStr = context.getString(entry.action.textRessource)
            writer.write(LogAdapter.LogFormat.escapeCsv(actionStr))
            writer.write(",")
            val sourceStr = context.getString(entry.source.textRessource)
            writer.write(LogAdapter.LogFormat.escapeCsv(sourceStr))
            writer.write(",")
            val descrStr = LogAdapter.LogFormat.describeEntry(entry, context)
            writer.write(LogAdapter.LogFormat.escapeCsv(descrStr))
            writer.write(",")
            val resultStr = LogAdapter.LogFormat.resultLabel(entry)
            writer.write(LogAdapter.LogFormat.escapeCsv(resultStr))
            // Each row, including the last, ends with a bare "\n".
            writer.write("\n")
        }
    }
}
