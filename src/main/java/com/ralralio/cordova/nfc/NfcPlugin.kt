/*
 * Bridges a Cordova web page to the device NFC adapter so it can scan tags for NDEF data and push
 * NDEF messages to tags or peers. executeAction handles four actions. startScan stores its
 * callback, and that callback's presence is what marks a scan as running. pushMessage turns JSON
 * records into an NdefMessage and queues it on pushHandler. While a scan or a tag-bound push is
 * pending, foreground dispatch sends matching intents to onNewIntent, which only stores them;
 * onResume then writes queued messages to the tag, parses scan results and re-enables dispatch,
 * since onPause always turns it off.
 */
package com.ralralio.cordova.nfc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import cordova.webview.CordovaHost
import cordova.webview.activity
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import scanfilter.ScanFilter
import scanfilter.ScanResults

class NfcPlugin(cordova: CordovaHost) :
    CordovaPluginBase(cordova) {
    /**
     * Filter for the current scan; it stays null when id, recordType and mediaType are all empty,
     * and sendResult clears it.
     */
    var scanRequest: ScanFilter? = null
    /**
     * Pending startScan callback; non-null means a scan is running, and sendResult clears it so
     * each scan delivers at most one final result.
     */
    var callbackContext: CallbackContext? = null
    /**
     * True once enableForegroundDispatch has succeeded; it makes repeated enable and disable calls
     * no-ops.
     */
    var foregroundEnabled: Boolean = false
    /**
     * Built on first enableForeground and reused afterwards.
     */
    var pendingIntent: PendingIntent? = null
    val pushHandler = PushMessageHandler(cordova.activity, cordova.executor)
    /**
     * Latest NFC intent not yet handled; a newer intent arriving before onResume replaces it.
     */
    var newIntent: Intent? = null

    override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "startScan" -> {
                // Only one operation may run: an active scan or a queued tag-bound push both
                // refuse a new scan.
                if (isScanning() || pushHandler.hasPendingTagTarget()) {
                    callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                        put("error", "NotAllowedError")
                        put("description", "A scanning operation is currently running")
                    }))
                } else {
                    val options = args.getJSONObject(0)
                    val id = options.optString("id")
                    val recordType = options.optString("recordType")
                    val mediaType = options.optString("mediaType")
                    // A filter is created only if at least one criterion is given.
                    if (id.isNotEmpty() || recordType.isNotEmpty() || mediaType.isNotEmpty()) {
                        scanRequest = ScanFilter(id, recordType, mediaType)
                    }
                    // Set before dispatch is enabled, so a second startScan is already refused
                    // while the coroutine runs.
                    this.callbackContext = callbackContext
                    // An OK result with keepCallback leaves the callback open for the later scan
                    // result; on failure sendResult delivers the error and ends the scan.
                    cordova.executor.launch {
                        val error = enableForeground()
                        if (error == null) {
                            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK).apply { keepCallback = true })
                        } else {
                            sendResult(error)
                        }
                    }
                }
                return true
            }
            "abortScan" -> {
                // Sends AbortError to the pending scan callback, if any, and clears scan state.
                // Dispatch is then turned off only if no tag-bound push still needs it.
                // Cancellation is rethrown so coroutine cancellation propagates, while other
                // errors are only logged. The abort call itself succeeds at once, without waiting
                // for the coroutine.
                cordova.executor.launch {
                    try {
                        sendResult(PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                            put("error", "AbortError")
                            put("description", "Operation was cancelled")
                        }))
                        if (!isScanning() && !pushHandler.hasPendingTagTarget()) {
                            disableForeground()
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        val errMsg = t.message
                        Log.w(TAG, errMsg ?: t::class.java.name)
                    }
                }
                callbackContext.success()
                return true
            }
            "pushMessage" -> {
                if (isScanning() || pushHandler.hasPendingTagTarget()) {
                    callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                        put("error", "NotAllowedError")
                        put("description", "A scanning operation is currently running")
                    }))
                } else {
                    val id = args.getString(0)
                    val message = args.getJSONObject(1)
                    val options = args.getJSONObject(2)
                    // Defaults: target "any", overwrite true.
                    val target = options.optString("target", "any")
                    val overwrite = options.optBoolean("overwrite", true)

                    val jsonRecords = message.getJSONArray("records")
                    val records = ArrayList<NdefRecord>()
                    for (i in 0 until jsonRecords.length()) {
                        val jsonRecord = jsonRecords.getJSONObject(i)
                        val recordType = jsonRecord.getString("recordType")
                        // Record types other than url, text, mime or a "domain:type" external type
                        // become null and are silently dropped.
                        val record = when (recordType) {
                            "url", "absolute-url" -> {
                                // The base64 payload is decoded and its bytes are read as a string
                                // in the default charset to build the URI.
                                val data = Base64.decode(jsonRecord.optString("data"), Base64.DEFAULT)
                                NdefRecord.createUri(String(data))
                            }
                            "text" -> {
                                var data = Base64.decode(jsonRecord.optString("data"), Base64.DEFAULT)
                                val encoding = jsonRecord.optString("encoding", "utf-8")
                                var flags = 0
                                // UTF-8 data is kept as is. UTF-16BE is converted to UTF-8 only
                                // when that is not longer: "abc" is 6 bytes in UTF-16BE and 3 in
                                // UTF-8, so it is converted; a single CJK character is 2 bytes
                                // versus 3, so it stays UTF-16 and bit 0x80 is set. Any other
                                // encoding is decoded with Charset.forName and re-encoded as
                                // UTF-8, and an unknown name throws.
                                if (encoding != "utf-8") {
                                    if (encoding == "utf-16be") {
                                        val newData = String(data, Charsets.UTF_16BE).toByteArray(StandardCharsets.UTF_8)
                                        if (newData.size > data.size) {
                                            flags = flags or 0x80
                                        } else {
                                            data = newData
                                        }
                                    } else {
                                        val encodingName = Charset.forName(encoding)
                                        data = String(data, encodingName).toByteArray(StandardCharsets.UTF_8)
                                    }
                                }

                                val langCode: ByteArray
                                // Without a lang field, the device default locale's language is
                                // used.
                                val lang = jsonRecord.optString("lang")
                                if (lang.isNotEmpty()) {
                                    langCode = lang.toByteArray(StandardCharsets.US_ASCII)
                                } else {
                                    langCode = Locale.getDefault().language.toByteArray(StandardCharsets.US_ASCII)
                                }
                                // The length must fit in the 6 bits of the status byte, so 63
                                // bytes is the maximum.
                                if (langCode.size >= 64) {
                                    throw IllegalArgumentException("language code is too long, must be <64 bytes.")
                                }
                                // Status byte: bit 7 marks UTF-16 text, the low 6 bits hold the language code length
                                flags = flags or (langCode.size and 0x3F)

                                // The payload is the status byte, then the language code, then the
                                // text. For "en" and "hi" it is 5 bytes with status 0x02, or 0x82
                                // when the text is UTF-16.
                                val textData = ByteBuffer.allocate(1 + langCode.size + data.size).apply {
                                    put(flags.toByte())
                                    put(langCode)
                                    put(data)
                                }
                                NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, textData.array())
                            }
                            "mime" -> {
                                // The media type defaults to application/octet-stream.
                                val mediaType = jsonRecord.optString("mediaType", "application/octet-stream")
                                val data = Base64.decode(jsonRecord.optString("data"), Base64.DEFAULT)
                                NdefRecord.createMime(mediaType, data)
                            }
                            else -> {
                                // Splits at the first colon, so "dom:typ" becomes domain "dom" and
                                // type "typ".
                                val domainNameIndex = recordType.indexOf(':')
                                if (domainNameIndex >= 0) {
                                    val data = Base64.decode(jsonRecord.optString("data"), Base64.DEFAULT)
                                    NdefRecord.createExternal(
                                        recordType.substring(0, domainNameIndex),
                                        recordType.substring(domainNameIndex + 1),
                                        data
                                    )
                                } else {
                                    null
                                }
                            }
                        }
                        record?.let { records.add(record) }
                    }
                    // If there are no records, or all were dropped, FormatError is reported below.
                    val ndefMessage = if (records.isNotEmpty()) {
                        NdefMessage(records.toTypedArray())
                    } else {
                        null
                    }
                    if (ndefMessage == null) {
                        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                            put("error", "FormatError")
                            put("description", "Invalid message")
                        }))
                    } else when (target) {
                        "any", "peer", "tag" -> {
                            // Only "any" and "tag" need foreground dispatch. If enabling it fails,
                            // that error is sent and nothing is queued.
                            val result = if (target == "any" || target == "tag") {
                                enableForeground()
                            } else null
                            if (result != null) {
                                callbackContext.sendPluginResult(result)
                                return true
                            }

                            // Completion hook held by the queued message: it reports the outcome
                            // and then turns dispatch off unless a scan or another tag-bound push
                            // still needs it.
                            val callback: (PluginResult) -> Unit = { result: PluginResult ->
                                callbackContext.sendPluginResult(result)
                                cordova.executor.launch {
                                    if (!isScanning() && !pushHandler.hasPendingTagTarget()) {
                                        disableForeground()
                                    }
                                }
                            }
                            // pendingMessages is shared with pushHandler and abortPush, so every
                            // change happens under its lock.
                            synchronized(pushHandler.pendingMessages) {
                                pushHandler.pendingMessages.add(PushMessageHandler.PendingMessage(
                                    id,
                                    ndefMessage,
                                    target,
                                    overwrite,
                                    callback
                                ))
                                // NDEF push is enabled once for "any" or "peer" targets; setting
                                // the flag afterwards makes later pushes skip the call.
                                if ((target == "any" || target == "peer") && !pushHandler.ndefPushDisabled) {
                                    pushHandler.enableNdefPush()
                                    pushHandler.ndefPushDisabled = true
                                }
                            }
                        }
                        else -> {
                            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                                put("error", "TypeError")
                                put("description", "Invalid target value")
                            }))
                        }
                    }
                }
                // true means the action was recognised; validation errors have already been sent
                // to the callback.
                return true
            }
            "abortPush" -> {
                val id = args.getString(0)
                synchronized(pushHandler.pendingMessages) {
                    // filter copies the matches first, so removal does not change the list being
                    // iterated. Every message with that id, duplicates included, is removed and
                    // receives AbortError. An unknown id still returns success.
                    pushHandler.pendingMessages.filter {
                        it.pushId == id
                    }.forEach { x ->
                        pushHandler.pendingMessages.remove(x)
                        x.callback(PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                            put("error", "AbortError")
                            put("description", "Operation was cancelled")
                        }))
                    }
                }
                callbackContext.success()
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun initialize() {
        // Tag intents for these three actions are routed to onNewIntent.
        cordova.addIntentListener(arrayOf(
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED,
        ), ::onNewIntent)
    }

    override fun onDestroy() {
        cordova.removeIntentListener(::onNewIntent)
    }

    override fun onPause() {
        // Dispatch is dropped while paused; onResume restores it when a scan or tag-bound push is
        // pending.
        disableForeground()
    }

    override fun onResume() {
        // The stored intent is taken and cleared only when a scan or tag-bound push is pending.
        val es = pushHandler.hasPendingTagTarget()
        if (isScanning() || es) {
            val intent = newIntent
            newIntent = null
            if (intent != null) {
                // The write runs before scan parsing, so one tag can serve both. The vibrate in
                // finally runs on success or failure, so a tag that serves both vibrates twice.
                if (pushHandler.hasPendingTagTarget()) {
                    try {
                        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                        if (tag != null) {
                            pushHandler.writeToTag(tag)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, e.localizedMessage ?: "Error write tag")
                    } finally {
                        vibrate()
                    }
                }

                if (isScanning()) {
                    try {
                        // A null parse result sends nothing and keeps the scan running. After a
                        // result, the return skips the re-enable step below.
                        val result = ScanResults.parse(intent, scanRequest)
                        if (result != null) {
                            sendResult(PluginResult(PluginResult.Status.OK, result))
                            return
                        }
                    } catch (e: Exception) {
                        // A parse exception ends the scan with an error result.
                        sendResult(ScanResults.error(e))
                    } finally {
                        vibrate()
                    }
                }
            }
        }

        // Re-enables dispatch that onPause turned off.
        if (isScanning() || pushHandler.hasPendingTagTarget()) {
            enableForeground()
        }
    }

    /**
     * The intent is only stored here. onResume processes it.
     */
    private fun onNewIntent(intent: Intent) {
        newIntent = intent
    }

    /**
     * Delivers to the pending scan callback, if any, and ends the scan. isScanning becomes false,
     * which abortScan and the push completion hook rely on.
     */
    fun sendResult(result: PluginResult) {
        callbackContext?.sendPluginResult(result)
        callbackContext = null
        scanRequest = null
    }

    fun isScanning() = callbackContext != null

    /**
     * Returns null on success or when dispatch is already on; otherwise returns an error result:
     * NotSupportedError for a missing adapter, NotReadableError when NFC is off, or a converted
     * exception. Null filters and tech lists dispatch every tag.
     */
    fun enableForeground(): PluginResult? {
        if (!foregroundEnabled) {
            try {
                val nfc = NfcAdapter.getDefaultAdapter(cordova.activity)
                if (nfc == null) {
                    return PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                        put("error", "NotSupportedError")
                        put("description", "NFC adapter not found")
                    })
                }
                if (!nfc.isEnabled) {
                    return PluginResult(PluginResult.Status.ERROR, JSONObject().apply {
                        put("error", "NotReadableError")
                        put("description", "NFC is not enabled")
                    })
                }

                // Targets this activity's own class with SINGLE_TOP so the tag intent reaches the
                // running instance; FLAG_MUTABLE lets the system add the tag extras.
                if (pendingIntent == null) {
                    pendingIntent = cordova.activity.let {
                        PendingIntent.getActivity(
                            it, 0,
                            Intent(it, it.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_MUTABLE
                        )
                    }
                }

                nfc.enableForegroundDispatch(
                    cordova.activity,
                    pendingIntent,
                    null,
                    null
                )
                // Set only after the enable call returns without throwing.
                foregroundEnabled = true
            } catch (t: Throwable) {
                val errMsg = t.message
                Log.w(TAG, errMsg ?: "")

                return ScanResults.error(t)
            }
        }
        return null
    }

    /**
     * Does nothing if dispatch is off or there is no adapter. The flag is cleared only on success,
     * so a later call retries after a failure.
     */
    fun disableForeground() {
        if (foregroundEnabled) {
            val nfc = NfcAdapter.getDefaultAdapter(cordova.activity)
            if (nfc != null) {
                try {
                    nfc.disableForegroundDispatch(cordova.activity)
                    foregroundEnabled = false
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    val errMsg = t.message
                    Log.w(TAG, errMsg ?: t::class.java.name)
                }
            }
        }
    }

    /**
     * Gives a 10 ms haptic pulse off the caller's thread: VibrationEffect on API 26 and above, the
     * deprecated call below that.
     */
    fun vibrate() {
        launchInBackground(null) {
            val vibr = cordova.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibr.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibr.vibrate(10)
            }
        }
    }

    companion object {
        /**
         * Log tag used for all warnings in this class.
         */
        private const val TAG = "NfcPlugin"
    }
}
