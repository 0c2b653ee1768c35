/*
 * Queues filled-in forms in a local SQLite outbox and later sends them to their form action, or
 * hands mailto actions straight to an email app. A request first deletes any earlier row for the
 * same bundle and owner, then queues the new form in the background. For the outbox path, the form
 * is encoded into a data file in the book directory and the file name and content type are stored
 * in the row. The submission service later reads the rows through submitPendings and submits each
 * one with submitRow. submitRow maps the server reply to a result code that decides whether the
 * row is kept for a retry or deleted. Older rows that hold the JSON fields inline are still
 * encoded and sent directly over HttpURLConnection.
 */
package com.ralralio.cotg.formsubmit

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.MailTo
import android.net.Uri
import android.util.Base64
import android.util.Log
import app.cronet.HttpResponse
import app.util.AppPrefs
import kotlinx.coroutines.CoroutineName
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.LocalFileProvider
import com.ralralio.cotg.NotificationCenter
import com.ralralio.cotg.logging.LogAction
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.storage.PendingForm
import storage.SubmissionRowMapper
import com.ralralio.utility.DateConverter
import com.ralralio.utility.getContentType
import com.ralralio.utility.getFileSize
import com.ralralio.utility.openInputStream
import com.ralralio.utility.http.HttpClient
import com.objectiflune.captureonthego.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import app.common.exceptionReporter

/**
 * A singleton with no instance state beyond constant byte arrays, so it can be called from any
 * coroutine. The outbox database is the only state shared between the queueing side and the
 * submitting side.
 */
object FormSubmitter {

    // ===== Nested types

    private data class CotgFileInfo(val name: String, val type: String, val size: Long, val url: Uri) {
        companion object {
            fun parse(str: String): CotgFileInfo? {
                if (!str.startsWith("cotgfile:")) {
                    return null
                }
                try {
                    val comma = str.indexOf(',', 9)
                    if (comma < 0) {
                        return null
                    }
                    val url = Uri.parse(str.substring(comma + 1))
                    val infos = str.substring(9, comma).split(';')
                    val name = if (infos.isNotEmpty()) Uri.decode(infos[0]) else ""
                    val type = if (infos.size > 1) infos[1] else ""
                    val size = if (infos.size > 2) infos[2].toLongOrNull() ?: 0L else 0L
                    return CotgFileInfo(name, type, size, url)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
                }
                return null
            }
        }
    }

    // Code: 0 -> error, the row is kept for a later retry
    //       1 -> success, see flag for additional info
    //       2 -> failure
    //       3 -> data file missing
    private class SubmitResult {
        /**
         * Kotlin resolves these constructors by argument type. SubmitResult(null, 0) and
         * SubmitResult("x", 2) pick this (String?, Int) form and set the code. SubmitResult(n, 0)
         * with two Ints picks the flag form, which always means success.
         */
        constructor(message: String?, code: Int) {
            this.code = code
            this.message = message
            flag = 0
        }
        constructor(code: Int): this(null, code)
        /**
         * The second Int is ignored. It only separates this success-with-flag constructor from the
         * code-only one. For example, a reply status of 291 becomes flag 1 and code 1.
         */
        constructor(flag: Int, dummy: Int) {
            code = 1
            this.flag = flag
            message = null
        }
        val code: Int
        val message: String?
        val flag: Int
    }

    /**
     * Opens FormOutbox.db at schema version 5 on the application instance, so every caller shares
     * one helper and one writable database.
     */
    internal object FormOutboxHelper: SQLiteOpenHelper(Cotg.instance, "FormOutbox.db", null, 5) {
        /**
         * A fresh install creates the version 4 table with LastSubmit already present, so none of
         * the onUpgrade steps run for it. The UNIQUE ... ON CONFLICT REPLACE clause makes a second
         * insert for the same bundle and owner replace the first row.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE PendingFormV4 (
                        _id INTEGER PRIMARY KEY NOT NULL,
                        BundleID TEXT NOT NULL,
                        Owner TEXT NOT NULL,
                        Title TEXT,
                        Action TEXT,
                        Method TEXT,
                        Encryption TEXT,
                        DataFile TEXT,
                        Data TEXT,
                        Queued INTEGER,
                        LastSubmit INTEGER,
                        EResult INTEGER NOT NULL DEFAULT 0,
                        UNIQUE (BundleID, Owner) ON CONFLICT REPLACE )""")
        }
        /**
         * Upgrades run as cumulative steps, so a database at version 1 passes through every step
         * in order. The version 2 and 3 steps alter the old PendingForm table before the version 4
         * step copies it into the new table.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE PendingForm ADD EResult INTEGER NOT NULL DEFAULT 0")
            }
            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("ALTER TABLE PendingForm ADD DataFile TEXT")
            }
            if (oldVersion < 4 && newVersion >= 4) {
                db.execSQL("""CREATE TABLE PendingFormV4 (
                        _id INTEGER PRIMARY KEY NOT NULL,
                        BundleID TEXT NOT NULL,
                        Owner TEXT NOT NULL,
                        Title TEXT,
                        Action TEXT,
                        Method TEXT,
                        Encryption TEXT,
                        DataFile TEXT,
                        Data TEXT,
                        Queued INTEGER,
                        LastSubmit INTEGER,
                        EResult INTEGER NOT NULL DEFAULT 0,
                        UNIQUE (BundleID, Owner) ON CONFLICT REPLACE )""")
                // LastSubmit is left out of the copy, so migrated rows get NULL there, which the
                // new table allows.
                val columnList = arrayOf("_id", "BundleID", "Owner", "Title",
                    "Action", "Method", "Encryption", "DataFile", "Data", "Queued",
                    "EResult").joinToString(",")
                // The old table has no owner column, rows are copied with an empty owner
                db.execSQL("INSERT INTO PendingFormV4($columnList) SELECT _id, BundleID, '', Title," +
                        " Action, Method, Encryption, DataFile, Data, Queued, EResult FROM PendingForm")
                // The old table is dropped only after its rows are copied, so no pending form is
                // lost during the migration.
                db.execSQL("DROP TABLE IF EXISTS PendingForm")
            }
            // The version 4 table made above already has LastSubmit
            if (oldVersion == 4 && newVersion >= 5) {
                db.execSQL("ALTER TABLE PendingFormV4 ADD LastSubmit INTEGER NOT NULL DEFAULT 0")
            }
        }
    }

    // ===== Properties and methods

    fun parseFormData(data: String): List<Pair<String, Any>> {
        // The data is a flat JSON array of alternating names and values. For example,
        // ["a","1","b",2] becomes [("a","1"), ("b",2)]. Values keep their JSON types, so a number
        // stays a number and is converted with toString later. A non-string name becomes "". Empty
        // input or malformed JSON gives an empty list.
        try {
            if (data.isNotEmpty()) {
                val jsonArray = JSONArray(data)
                val values = ArrayList<Any?>(jsonArray.length())
                for (i in 0 until jsonArray.length()) {
                    values.add(jsonArray.get(i))
                }
                val list = ArrayList<Pair<String, Any>>(values.size/2)
                for (i in 0 until values.size step 2) {
                    val name = values[i] as? String ?: ""
                    val value = values[i + 1] ?: ""
                    list.add(Pair(name, value))
                }
                return list
            }
        } catch (ex: JSONException) {
            Log.w(FormSubmitter::class.java.simpleName, ex.message ?: ex.javaClass.name)
        }
        return emptyList()
    }

    /**
     * mailto actions are finished here on the caller's coroutine: the email app is opened and the
     * outcome is logged and recorded. Every other action replaces any queued row for the same ids
     * and is written to the outbox by a GlobalScope coroutine, so this call returns before the
     * form is encoded.
     */
    suspend fun requestSubmission(activity: Cotg, bookId: String, bundleId: String?,
                          bundleOwner: String, bookTitle: String?, action: String,
                          method: String, encryption: String, data: String,
                          eResult: Int) {
        if (action.startsWith("mailto:")) {
            try {
                if (launchMailto(activity, action, parseFormData(data))) {
                    // The operation log names the bundle id, or the owner when the bundle id is
                    // null or empty.
                    val source = if (bundleId.isNullOrEmpty()) bundleOwner else bundleId
                    OperationLogs.logSuccessNow(LogSource.USER_ACTION, LogAction.SUBMIT, bookTitle.orEmpty(), source)
                    withContext(Dispatchers.IO) {
                        markSubmissionSubmitted(bookId, bundleId.orEmpty())
                    }
                } else {
                    val source = if (bundleId.isNullOrEmpty()) bundleOwner else bundleId
                    OperationLogs.logErrorWithDefaults(LogSource.USER_ACTION, LogAction.SUBMIT, bookTitle.orEmpty(), source, null)
                    withContext(Dispatchers.IO) {
                        markSubmissionQueued(bookId, bundleId.orEmpty())
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Any failure while building or starting the email intent is only logged, and
                // nothing is marked.
                Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
            }
            return
        }
        // The old row is deleted before the new one is queued. The unique constraint would replace
        // it anyway, but this also removes rows the new insert might not match.
        withContext(Dispatchers.IO) {
            cancelSubmission(bookId, bundleId.orEmpty(), false)
        }
        GlobalScope.launch(Dispatchers.IO + CoroutineName("FormSubmitter")) {
            queuePendingForm(bookId, bundleId.orEmpty(), method, activity, encryption, data, bookTitle.orEmpty(),
                action, eResult)
        }
    }

    /**
     * Loads every outbox row, newest first (_id DESC), and passes them with the same database to
     * the package-level submitPendings function. If the query fails, the rows read so far,
     * possibly none, are still passed on.
     */
    suspend fun submitPendings(service: FormSubmitService, defaultOwner: String): Boolean {
        val db = FormOutboxHelper.writableDatabase
        val pending = ArrayList<PendingForm>()
        try {
            val order = "_id DESC"
            db.query("PendingFormV4", null, null, null, null, null, order)?.use { cursor ->
                if (cursor.count > 0) {
                    pending.ensureCapacity(cursor.count)
                    // SubmissionRowMapper is built once from the cursor, before the first row is
                    // read, and is then reused for each row.
                    val reader = SubmissionRowMapper(cursor)
                    while (cursor.moveToNext()) {
                        pending.add(reader.readRecord(cursor))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
        }
        return com.ralralio.cotg.formsubmit.submitPendings(pending, service, defaultOwner, db)
    }

    /**
     * A failed count query returns true. The caller then acts as if forms are still pending
     * instead of missing one.
     */
    fun hasPendingForms(): Boolean {
        val db = FormOutboxHelper.writableDatabase
        try {
            db.rawQuery("SELECT count(*) FROM PendingFormV4", null)?.use {
                it.moveToFirst()
                return it.getInt(0) > 0
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
        }
        return true
    }

    // Writes the encoded form into file and returns the content type to send it with
    fun writeFormToFile(context: Context, file: File, method: String,
                        encryption: String, data: String): String {
        // The returned string is stored as the row's Encryption and later used as the content
        // type. For example, a multipart post returns "multipart/form-data; boundary=<16 random
        // chars>", and a GET returns "". For posts and GETs, the file fields are handled
        // differently. Form-encoded and plain posts inline the file contents as base64 data URIs.
        // A GET writes only a query string with the file names, because inlineData is false.
        val fields = parseFormData(data)
        if (method == "post") {
            if (encryption == "multipart/form-data") {
                // The boundary is random so that it is unlikely to appear inside the field data.
                // The same bytes must be used in the header value returned below and in the body.
                val boundary = DateConverter.randomString(Random(), 16)
                BufferedOutputStream(FileOutputStream(file), 8192).use {
                    writeMultipartBody(context, it, fields, boundary.toByteArray())
                }
                return "$encryption; boundary=$boundary"
            }
            val plain = encryption == "text/plain"
            BufferedOutputStream(FileOutputStream(file), 8192).use {
                writeFormFields(context, it, fields, plain, true)
            }
            return if (plain) "text/plain; charset=UTF-8" else "application/x-www-form-urlencoded"
        } else if (method.isEmpty() || method == "get") {
            BufferedOutputStream(FileOutputStream(file), 8192).use {
                writeFormFields(context, it, fields, false, false)
            }
            return ""
        }
        // Any method other than "post", "get" or empty fails here before a row is inserted. The
        // file may already have been created by the caller.
        throw IllegalArgumentException("Method '$method' not recognized as valid method " +
                "to send form data.")
    }

    /**
     * Fire-and-forget variant for callers that are not on a coroutine. Here the install state is
     * also reset.
     */
    fun cancelSubmissionAsync(bundleId: String, owner: String) {
        GlobalScope.launch(Dispatchers.IO + CoroutineName("FormSubmitter")) {
            cancelSubmission(bundleId, owner, true)
        }
    }

    /**
     * Deletes the outbox row matched by both the bundle id and the owner. Install state 1 is
     * written only when resetInstalledState is set. Errors are logged and swallowed, so the caller
     * cannot tell whether a row was removed.
     */
    fun cancelSubmission(bundleId: String, documentOwner: String, resetInstalledState: Boolean) {
        try {
            val db = FormOutboxHelper.writableDatabase
            db.delete("PendingFormV4", "BundleID = ? AND Owner = ?",
                arrayOf(bundleId, documentOwner))
            if (resetInstalledState) {
                ContentHelper.setInstallState(bundleId, documentOwner, 1, false, null, true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
        }
    }

    // ===== Auxiliary methods

    // Queues the form for the submission service
    private fun runSubmission(bookId: String, bundleId: String?, method: String,
                              context: Context, encryption: String, data: String,
                              bookTitle: String?, action: String, eResult: Int) {
        // An empty or null bundleId becomes an empty owner, which is the same value migrated rows
        // carry.
        try {
            val owner = bundleId.orEmpty()
            val file = File.createTempFile("form", null, BookItem.bookDirectory(bookId, owner))
            val contentType = writeFormToFile(context, file, method, encryption, data)
            val values = ContentValues().apply {
                put("BundleID", bookId)
                put("Owner", owner)
                put("Title", bookTitle)
                put("Action", action)
                put("Method", method)
                put("Encryption", contentType)
                put("DataFile", file.name)
                // Queued is stored in seconds since the epoch.
                put("Queued", System.currentTimeMillis() / 1000)
                put("EResult", eResult)
            }
            // Because of the unique constraint, an existing row with the same bundle and owner is
            // replaced here, not duplicated.
            FormOutboxHelper.writableDatabase.insert("PendingFormV4", null, values)
            // The service is started only after the row is committed, so it finds the new form
            // when it scans the table.
            context.startService(Intent(context, FormSubmitService::class.java))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
        }
    }

    private fun launchMailto(cotg: Cotg, mailto: String, fields: List<Pair<String, Any>>): Boolean {
        val mailtoUri = MailTo.parse(mailto)
        val builder = StringBuilder(mailtoUri.body ?: "")
        // The CRLF separates the body given in the mailto address from the appended field lines.
        if (fields.isNotEmpty()) {
            builder.append("\r\n")
        }
        val attachments = ArrayList<Uri>()
        var intentAction = Intent.ACTION_SEND
        for (field in fields) {
            val name = field.first
            val value = field.second
            if (value is String) {
                if (value.startsWith("file://")) {
                    val file = File(Uri.parse(value).path!!)
                    if (file.exists()) {
                        val factory = LocalFileProvider.UriFactory
                        attachments.add(factory.uriFor(cotg, file))
                        // One attachment keeps ACTION_SEND with a single EXTRA_STREAM. A second
                        // attachment switches to ACTION_SEND_MULTIPLE, which needs an ArrayList
                        // extra instead.
                        if (attachments.size > 1) {
                            intentAction = Intent.ACTION_SEND_MULTIPLE
                        }
                    }
                } else {
                    val info = CotgFileInfo.parse(value)
                    if (info != null) {
                        val factory = LocalFileProvider.UriFactory
                        attachments.add(factory.uriFor(cotg, File(info.url.path!!)))
                        if (attachments.size > 1) {
                            intentAction = Intent.ACTION_SEND_MULTIPLE
                        }
                    } else {
                        builder.append(name).append('=').append(value).append("\r\n")
                    }
                }
            } else {
                builder.append(name).append('=').append(value.toString()).append("\r\n")
            }
        }
        val intent = Intent(intentAction)
        // message/rfc822 narrows the resolved apps to ones that handle email.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailtoUri.to))
        mailtoUri.cc?.let { intent.putExtra(Intent.EXTRA_CC, arrayOf(it)) }
        mailtoUri.subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString())
        if (attachments.size > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
        } else if (attachments.size == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, attachments[0])
        }
        return if (intent.resolveActivity(cotg.packageManager) != null) {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context is not the
            // foreground activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            cotg.startActivity(intent)
            true
        } else {
            NotificationCenter.showError(cotg.getString(R.string.app_not_available), "nc_submission_status")
            false
        }
    }

    /**
     * Shared byte constants for the multipart writer. They are immutable in use, so reusing them
     * across calls is fine.
     */
    private val crlf = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte())
    private val dashes = byteArrayOf('-'.code.toByte(), '-'.code.toByte())
    private val contentDisposition = "Content-Disposition: form-data; name=\"".toByteArray(kotlin.text.Charsets.UTF_8)
    private val contentType = "Content-Type: ".toByteArray(kotlin.text.Charsets.UTF_8)
    private val filenamePrefix = "; filename=\"".toByteArray(kotlin.text.Charsets.UTF_8)
    private val quote = byteArrayOf('"'.code.toByte())

    /**
     * Sums the bytes of all attached files so that submitRow can choose streaming mode. Only
     * string values are looked at. A cotgfile with a declared size above zero uses that size
     * without opening the file; otherwise getFileSize is queried.
     */
    private fun computeAttachSize(context: Context, fields: List<Pair<String, Any>>): Long {
        var size = 0L
        val values = fields.map { it.second }.filterIsInstance<String>()
        for (field in values) {
            if (field.startsWith("file://") || field.startsWith("content://")) {
                size += getFileSize(context, Uri.parse(field))
            } else {
                val info = CotgFileInfo.parse(field)
                if (info != null) {
                    size += if (info.size > 0L) info.size else getFileSize(context, info.url)
                }
            }
        }
        return size
    }

    /**
     * Percent-encodes control characters, quotes and the percent sign itself. For example, a"b
     * becomes a%22b and 50% becomes 50%25. Encoding '%' too keeps the result unambiguous when it
     * is decoded. If no character needs encoding, the plain UTF-8 bytes are returned without
     * building a new string.
     */
    private fun encodeName(value: String): ByteArray {
        // Characters that cannot stand inside the quoted name of a multipart header
        val illegal = { c: Char -> c < ' ' || c == '"' || c == '%' }
        if (value.none(illegal)) {
            return value.toByteArray(kotlin.text.Charsets.UTF_8)
        }
        val buffer = StringBuilder(value.length + 10)
        for (c in value.toCharArray()) {
            if (illegal(c)) {
                buffer.append('%')
                buffer.append(String.format("%02X", c.code))
            } else {
                buffer.append(c)
            }
        }
        val s = buffer.toString()
        return s.toByteArray(kotlin.text.Charsets.UTF_8)
    }

    /**
     * Plain text keeps the raw UTF-8 bytes. Otherwise URLEncoder applies form encoding, so a space
     * becomes '+' and "a&b" becomes "a%26b".
     */
    private fun encodeValue(value: String, plainText: Boolean): ByteArray {
        if (plainText) {
            return value.toByteArray(kotlin.text.Charsets.UTF_8)
        }
        val s = URLEncoder.encode(value, "UTF-8")
        return s.toByteArray(kotlin.text.Charsets.UTF_8)
    }

    /**
     * Sends an inline form-encoded or plain POST and returns null only for HTTP 200. Any other
     * status, including other 2xx codes, returns "status - message". Without streaming mode,
     * HttpURLConnection buffers the whole body in memory to set Content-Length. That is why
     * submitRow retries with chunked streaming after an OutOfMemoryError.
     */
    private fun sendPost(context: Context, action: String, plainText: Boolean,
                         fields: List<Pair<String, Any>>, streamingMode: Boolean): String? {
        val connection = URL(action).openConnection() as HttpURLConnection
        connection.doOutput = true
        // A read timeout of 300000 ms is five minutes, so slow servers can handle large uploads.
        connection.readTimeout = 300000
        connection.setRequestProperty("Content-Type",
            if (plainText) "text/plain; charset=UTF-8" else "application/x-www-form-urlencoded")
        if (streamingMode) {
            connection.setChunkedStreamingMode(0)
        }
        connection.outputStream.buffered().use {
            writeFormFields(context, it, fields, plainText, true)
            it.flush()
        }
        val response = connection.responseCode
        if (response != HttpURLConnection.HTTP_OK) {
            return "$response - ${connection.responseMessage}"
        }
        return null
    }

    private fun sendGet(context: Context, action: String, fields: List<Pair<String, Any>>): String? {
        val query = ByteArrayOutputStream().use {
            writeFormFields(context, it, fields, false, false)
            it.toString()
        }
        val url = URL(action + (if (action.contains('?')) '&' else '?') + query)
        val connection = url.openConnection() as HttpURLConnection
        connection.readTimeout = 300000
        val response = connection.responseCode
        if (response != HttpURLConnection.HTTP_OK) {
            return "$response - ${connection.responseMessage}"
        }
        return null
    }

    /**
     * Sends the form as multipart/form-data with a new random boundary. File fields are streamed
     * from their URIs. Like sendPost, it returns null only for status 200.
     */
    private fun sendMultipart(context: Context, action: String, fields: List<Pair<String, Any>>,
                      streamingMode: Boolean): String? {
        val boundary = DateConverter.randomString(Random(), 16)
        val connection = URL(action).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.readTimeout = 300000
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        if (streamingMode) {
            connection.setChunkedStreamingMode(0)
        }
        connection.outputStream.buffered().use {
            writeMultipartBody(context, it, fields, boundary.toByteArray())
            it.flush()
        }
        val response = connection.responseCode
        if (response != HttpURLConnection.HTTP_OK) {
            return "$response - ${connection.responseMessage}"
        }
        return null
    }

    private fun writeFormFields(context: Context, dest: OutputStream, fields: List<Pair<String, Any>>,
                        plainText: Boolean, inlineData: Boolean) {
        val sep = if (plainText) crlf else byteArrayOf(38)
        for (i in fields.indices) {
            if (i > 0) {
                dest.write(sep)
            }
            val field = fields[i]
            val value = field.second
            if (value is String) {
                if (!value.startsWith("file://") && !value.startsWith("content://")) {
                    // A string that parses as a cotgfile reference is sent as its file; any other
                    // string is sent as text.
                    val info = CotgFileInfo.parse(value)
                    if (info != null) {
                        dest.write(encodeValue(field.first, plainText))
                        dest.write(61)
                        if (inlineData) {
                            writeUriContent(context, dest, info.url, plainText)
                        } else {
                            dest.write(encodeValue(info.name, plainText))
                        }
                    } else {
                        dest.write(encodeValue(field.first, plainText))
                        dest.write(61)
                        dest.write(encodeValue(value, plainText))
                    }
                } else {
                    dest.write(encodeValue(field.first, plainText))
                    dest.write(61)
                    if (inlineData) {
                        writeUriContent(context, dest, Uri.parse(value), plainText)
                    } else {
                        // The last path segment is decoded. A URI with no path writes an empty
                        // value.
                        val name = Uri.decode(Uri.parse(value).lastPathSegment) ?: ""
                        dest.write(encodeValue(name, plainText))
                    }
                }
            } else {
                dest.write(encodeValue(field.first, plainText))
                dest.write(61)
                dest.write(encodeValue(value.toString(), plainText))
            }
        }
        // Plain text ends with a trailing CRLF after the last field. The form-encoded output has
        // no trailing separator.
        if (fields.isNotEmpty() && plainText) {
            dest.write(sep)
        }
    }

    /**
     * Writes a complete text part: the header, a blank line, the value and a CRLF. The next part's
     * boundary line follows directly after.
     */
    private fun writeMultipartField(out: BufferedOutputStream, name: String, value: ByteArray,
                            boundary: ByteArray) {
        writeMultipartHeader(out, name, boundary, "text/plain; charset=UTF-8")
        out.write(crlf)
        out.write(value)
        out.write(crlf)
    }

    /**
     * Writes the boundary line and the part headers, each ending in CRLF. The caller must write
     * the extra CRLF that ends the header block. The Content-Type line is left out when the type
     * is empty, for example for a cotgfile reference with no type.
     */
    private fun writeMultipartHeader(out: BufferedOutputStream, name: String, boundary: ByteArray,
                             type: String, filename: String? = null) {
        out.write(dashes)
        out.write(boundary)
        out.write(crlf)
        out.write(contentDisposition)
        out.write(encodeName(name))
        out.write(quote)
        if (filename != null) {
            out.write(filenamePrefix)
            out.write(encodeName(filename))
            out.write(quote)
        }
        out.write(crlf)
        if (type.isNotEmpty()) {
            out.write(contentType)
            out.write(type.toByteArray(kotlin.text.Charsets.UTF_8))
            out.write(crlf)
        }
    }

    /**
     * Writes one part per field and then the closing "--boundary--" line. Byte arrays are sent as
     * raw text parts, and other non-string values use toString. Input streams are closed by use
     * after each part. An exception thrown while opening or copying one file aborts the whole
     * body.
     */
    private fun writeMultipartBody(context: Context, out: BufferedOutputStream, fields: List<Pair<String, Any>>,
                           boundary: ByteArray) {
        for (field in fields) {
            val name = field.first
            val value = field.second
            if (value is String) {
                if (value.startsWith("file://") || value.startsWith("content://")) {
                    val uri = Uri.parse(value)
                    val type = getContentType(context, uri)
                    openInputStream(context, uri).use { input ->
                        val filename = Uri.decode(uri.lastPathSegment)?.takeIf { it.isNotEmpty() } ?:
                        DateConverter.randomString(Random(), 12)
                        writeMultipartHeader(out, name, boundary, type, filename)
                        out.write(crlf)
                        input.copyTo(out, 8192)
                        out.write(crlf)
                    }
                } else {
                    val info = CotgFileInfo.parse(value)
                    if (info != null) {
                        openInputStream(context, info.url).use { input ->
                            writeMultipartHeader(out, name, boundary, info.type, info.name)
                            out.write(crlf)
                            input.copyTo(out, 8192)
                            out.write(crlf)
                        }
                    } else {
                        writeMultipartField(out, name, value.toByteArray(kotlin.text.Charsets.UTF_8), boundary)
                    }
                }
            } else if (value is ByteArray) {
                writeMultipartField(out, name, value, boundary)
            } else {
                writeMultipartField(out, name, value.toString().toByteArray(kotlin.text.Charsets.UTF_8), boundary)
            }
        }
        out.write(dashes)
        out.write(boundary)
        out.write(dashes)
        out.write(crlf)
    }

    /**
     * Streams the file at uri as "data:<mime>;base64,<data>". The MIME type is looked up from the
     * provider or from getContentType, and falls back to application/octet-stream. Schemes other
     * than content and file write nothing. Read errors are logged and swallowed, so the output may
     * hold a truncated value.
     */
    private fun writeUriContent(context: Context, out: OutputStream, uri: Uri, plainText: Boolean) {
        try {
            var mime = "application/octet-stream"
            val input: InputStream? = when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    val r = context.contentResolver
                    val t = r.getType(uri)
                    if (t?.isNotEmpty() == true) {
                        mime = t
                    }
                    r.openInputStream(uri)?.let {
                        if (it is BufferedInputStream) it else BufferedInputStream(it)
                    }
                }
                ContentResolver.SCHEME_FILE -> {
                    getContentType(context, uri).takeIf { it.isNotEmpty() }?.let { mime = it }
                    BufferedInputStream(FileInputStream(File(uri.path!!)), 8192)
                }
                else -> null
            }
            input?.use {
                if (plainText) {
                    out.write("data:$mime;base64,".toByteArray(kotlin.text.Charsets.UTF_8))
                    // The buffer is 12 shl 10 = 12288 bytes, a multiple of 3. A full buffer
                    // therefore encodes to base64 with no '=' padding, so the chunks join into one
                    // continuous encoding.
                    val buff = ByteArray(12 shl 10)
                    while (true) {
                        val read = it.read(buff)
                        if (read == -1) {
                            break
                        }
                        out.write(Base64.encode(buff, 0, read, Base64.NO_WRAP))
                    }
                } else {
                    // The form-encoded branch encodes the prefix once and then percent-encodes the
                    // three base64 characters that are not safe in form data. Letters and digits
                    // are written unchanged, byte by byte.
                    val s = URLEncoder.encode("data:$mime;base64,", "UTF-8")
                    out.write(s.toByteArray(kotlin.text.Charsets.UTF_8))
                    val plus = "%2B".toByteArray(kotlin.text.Charsets.UTF_8)
                    val slash = "%2F".toByteArray(kotlin.text.Charsets.UTF_8)
                    val eq = "%3D".toByteArray(kotlin.text.Charsets.UTF_8)
                    val buff = ByteArray(12 shl 10)
                    while (true) {
                        val read = it.read(buff)
                        if (read == -1) {
                            break
                        }
                        for (b in Base64.encode(buff, 0, read, Base64.NO_WRAP)) {
                            when (b) {
                                '+'.code.toByte() -> out.write(plus)
                                '/'.code.toByte() -> out.write(slash)
                                '='.code.toByte() -> out.write(eq)
                                else -> out.write(b.toInt())
                            }
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
        }
    }

    /**
     * Sends a row whose body is already in a data file. Codes returned: 3 when the file is
     * missing, 2 for an unknown method or a rejected reply, 0 for errors worth retrying, 1 for
     * success. The data file is deleted only when the code is not 0, so a retry can still read it.
     */
    private suspend fun submitFormNewWay(context: Context, form: PendingForm): SubmitResult {
        val directory = BookItem.bookDirectory(form.bundleId, form.owner)
        // Older rows that only hold an absolute path in Data use the part after the last separator
        // as the file name. If both are null, a fixed name is used, which then fails the existence
        // check and returns code 3.
        val dataFile = form.dataFile ?: form.data?.substringAfterLast(File.separatorChar) ?: "bidon"
        val file = File(directory, dataFile)
        if (!file.exists()) {
            return SubmitResult(3)
        }
        if (form.method.isNotEmpty() && form.method != "post" && form.method != "get") {
            return SubmitResult("Method '${form.method}' not recognized as valid method " +
                    "to send form data.", 2)
        }
        var result: SubmitResult? = null
        var deleteFile = false
        try {
            // The empty method falls into the else branch and is sent as a GET.
            when (form.method) {
                "post" -> {
                    val client = HttpClient.instance(context)
                    val response: HttpResponse<ByteArray> = client.post(form.action, file, SubmitFormNewWayHeaders(form))
                    response.use {
                        // form.eResult != 0 makes responseToResult strict, so a plain 2xx reply is
                        // not accepted as success.
                        val r = responseToResult(it, form.eResult != 0)
                        deleteFile = r.code != 0
                        result = r
                    }
                }
                else -> {
                    val data = try {
                        file.readBytes().toString(Charsets.UTF_8)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        exceptionReporter?.invoke(t)
                        Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
                        null
                    }
                    if (data != null) {
                        // The file holds the query string written by writeFormToFile, so it is
                        // appended after '?' or '&' in the same way as in sendGet.
                        val address = form.action + (if (form.action.contains('?')) '&' else '?') + data
                        val client = HttpClient.instance(context)
                        val response: HttpResponse<ByteArray> = client.get(address)
                        response.use {
                            val r = responseToResult(it, form.eResult != 0)
                            deleteFile = r.code != 0
                            result = r
                        }
                    } else {
                        result = SubmitResult(3)
                    }
                }
            }
        } catch (t: Throwable) {
            // The existence check comes first. If the file vanished during the send, the result is
            // code 3 and the row is dropped rather than retried.
            if (!file.exists()) {
                result = SubmitResult(3)
            } else if (t is CancellationException) {
                // Cancellation is not rethrown here. It becomes code 0, so the row stays for a
                // later retry.
                result = SubmitResult(null, 0)
            } else {
                var msg: String? = null
                val message = t.message
                if (message != null) {
                    // For a message such as "... CronetUrlRequest: net::ERR_TIMED_OUT", the text
                    // after the 17-character marker, trimmed, becomes the error. Otherwise the
                    // localized message is used, or else the class name without "Exception", for
                    // example SocketTimeoutException gives "SocketTimeout".
                    val start = message.indexOf("CronetUrlRequest:")
                    if (start >= 0) {
                        msg = message.substring(start + 17).trim()
                    }
                }
                msg = msg ?: t.localizedMessage ?: t.javaClass.name.substringAfterLast('.').let {
                    if (it.endsWith("Exception")) it.dropLast(9) else it
                }
                result = SubmitResult(msg, 0)
            }
        } finally {
            if (deleteFile) {
                file.delete()
            }
        }
        return result!!
    }

    /**
     * 200–289 is success, unless strict, in which case it is code 0 and kept for a retry. 290–299
     * is success with flag = status − 290, so 291 gives flag 1. Any other status, including 1xx
     * and 3xx, is a permanent failure (code 2) whose message names the status and the response
     * URL.
     */
    private fun responseToResult(response: HttpResponse<*>, strict: Boolean): SubmitResult {
        val statusCode = response.statusCode
        return when {
            statusCode in 200..289 -> {
                if (strict) SubmitResult("Unexpected response status: $statusCode", 0) else SubmitResult(1)
            }
            statusCode in 290..299 -> {
                SubmitResult(statusCode - 290, 0)
            }
            else -> {
                SubmitResult("$statusCode - ${response.url}", 2)
            }
        }
    }

    /**
     * Submits one outbox row and records the outcome. Returns false only for code 0, where the row
     * is kept for a later retry. Every other code deletes the row and returns true. LastSubmit is
     * written before sending, so an interrupted attempt still counts as tried. firstTry is read
     * from the row before this update, and it picks the RETRY log source for later attempts.
     */
    internal suspend fun submitRow(context: Context, defaultOwner: String,
                          db: SQLiteDatabase, form: PendingForm): Boolean {
        val now = Date()
        // Rows with an empty or null owner, such as migrated rows, are logged under defaultOwner.
        // The install-state updates still use the row's own owner.
        val owner = form.owner.takeUnless { it.isNullOrEmpty() } ?: defaultOwner
        val firstTry = form.lastSubmit == null
        try {
            val value = ContentValues().apply {
                put("LastSubmit", (DateConverter.toMillis(now) ?: 0L) / 1000)
            }
            db.update("PendingFormV4", value, "_id = ?", arrayOf(form.id.toString()))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
        }
        val result =
            if ((form.dataFile != null) || form.data?.startsWith('/') == true) {
                submitFormNewWay(context, form)
            } else try {
                val fields = parseFormData(form.data ?: "")
                val error = when (form.method) {
                    "post" -> {
                        // Streaming turns on when attachments exceed 2_014 shl 10 = 2,062,336
                        // bytes. For example, two 1.5 MB photos switch to chunked upload, while a
                        // 1 MB photo is buffered.
                        val streamingMode = computeAttachSize(context, fields) > (2_014 shl 10)
                        when (form.encryption) {
                            "multipart/form-data" -> {
                                try {
                                    sendMultipart(context, form.action, fields, streamingMode)
                                } catch (e: OutOfMemoryError) {
                                    if (streamingMode) {
                                        throw e
                                    }
                                    sendMultipart(context, form.action, fields, true)
                                }
                            }
                            else -> {
                                val plainText = form.encryption == "text/plain"
                                try {
                                    sendPost(context, form.action, plainText, fields, streamingMode)
                                } catch (e: OutOfMemoryError) {
                                    if (streamingMode) {
                                        throw e
                                    }
                                    sendPost(context, form.action, plainText, fields, true)
                                }
                            }
                        }
                    }
                    else -> {
                        if (form.method.isEmpty() || form.method == "get") {
                            sendGet(context, form.action, fields)
                        } else {
                            "Method '${form.method}' not recognized as valid method " +
                                    "to send form data."
                        }
                    }
                }
                // Legacy sends have no retry code for HTTP replies: any error string is a
                // permanent failure (code 2) and null is success (code 1). Only thrown exceptions
                // become code 0.
                SubmitResult(error, if (error != null) 2 else 1)
            } catch (t: Throwable) {
                // Builds the error text the same way as submitFormNewWay's fallback, for example
                // UnknownHostException gives "UnknownHost".
                var error = t.localizedMessage
                if (error == null) {
                    error = t.javaClass.name.substringAfterLast('.')
                    if (error.endsWith("Exception")) {
                        error = error.dropLast(9)
                    }
                }
                SubmitResult(error, 0)
            }
        val logSource = if (firstTry) LogSource.USER_ACTION else LogSource.RETRY
        when (result.code) {
            0 -> {
                OperationLogs.logError(LogAction.SUBMIT, logSource, form.title.orEmpty(), owner, result.message, now)
                // The row is kept. The install state is set to 2 with the error message, and false
                // tells the caller this form is still pending.
                ContentHelper.setInstallState(form.bundleId, form.owner, 2, false, result.message, true)
                return false
            }
            1 -> {
                OperationLogs.logSuccess(LogAction.SUBMIT, logSource, form.title.orEmpty(), owner, now)
                // Flag 1 removes the LastAutoClean.library preference and is also passed to
                // setInstallState. apply is in finally, so the editor is committed even if remove
                // throws.
                if (result.flag == 1) {
                    val editor = AppPrefs.get(context).edit()
                    try {
                        editor.remove("LastAutoClean.library")
                    } finally {
                        editor.apply()
                    }
                }
                ContentHelper.setInstallState(form.bundleId, form.owner, 3, result.flag == 1, null, true)
                deletePending(form.id, db)
            }
            2 -> {
                OperationLogs.logError(LogAction.SUBMIT, logSource, form.title.orEmpty(), owner, result.message, now)
                ContentHelper.setInstallState(form.bundleId, form.owner, 4, false, result.message, true)
                // The notification names the form title and its queue time, formatted in the
                // device's default date-time style.
                NotificationCenter.showError(context.getString(R.string.form_submit_error_details,
                    form.title, DateFormat.getDateTimeInstance().format(form.queueTime)),
                    "nc_submission_status")
                deletePending(form.id, db)
            }
            else -> {
                OperationLogs.logError(LogAction.SUBMIT, logSource, form.title.orEmpty(), owner, result.message, now)
                deletePending(form.id, db)
            }
        }
        return true
    }

    /**
     * Deletes by primary key, so only this row is removed, even when other rows share the bundle
     * id. Errors are logged, and the row may then be sent again on a later pass.
     */
    private fun deletePending(id: Long, db: SQLiteDatabase) {
        try {
            db.delete("PendingFormV4", "_id = ?", arrayOf(id.toString()))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(FormSubmitter::class.java.simpleName, t.message ?: t.javaClass.name)
        }
    }
}
