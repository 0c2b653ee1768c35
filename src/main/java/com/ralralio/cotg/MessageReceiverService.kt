/*
 * Handles Firebase push messages and token changes for a signed-in user, and manages opting in and
 * out of push notifications. The "PushNotifEnabled" preference drives every path: -1 means opted
 * out, 1 means enabled, and 0 is the default. Incoming messages either show a server notification
 * or act on a JSON data event: they schedule downloads or broadcast a new download, or they
 * schedule a log upload. Token changes go through sendRegistrationToServer, which registers the
 * token with the server in a cancellable coroutine and retries through fetchTokenAndRegister. The
 * companion holds state shared across calls: the last token, the one in-flight registration job, a
 * dialog guard flag, and a device ID kept in preferences.
 */
package com.ralralio.cotg

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.sidesheet.TokenRegistrationListener
import app.ui.GooglePlayErrorListener
import app.ui.IgnoreGapiErrorListener
import app.ui.NoOpClickListener
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.ConnectionConfig
import app.util.DialogUtils
import app.util.LogExceptionHandler
import kotlinx.coroutines.CoroutineName
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralralio.cotg.logging.SendLogsJobService
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.store.BgDownloadService
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import app.common.exceptionReporter

/**
 * Firebase calls the two overrides; the companion functions are also called directly from the UI.
 */
class MessageReceiverService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val profile = ConnectionConfig.load()
        // Messages are dropped when no user is configured, because every action below needs the
        // profile.
        if (profile.user == null)
            return
        val prefs = AppPrefs.get(this)
        val pushNotifEnabled = prefs.getInt("PushNotifEnabled", 0)
        // An opted-out device still receiving pushes asks the server, in the background, to
        // unregister its pushDeviceId and ignores the message.
        if (pushNotifEnabled == -1) {
            // We explicitly opted out
            GlobalScope.launch(Dispatchers.IO + LogExceptionHandler("MessageReceiverService")) {
                val apl = Apollo(profile)
                Apollo.invokeMethod(apl, "unregisterNotificationTarget", listOf(pushDeviceId), false)
            }
            return
        }
        try {
            // A notification payload is shown directly; data-only messages carry a "cotg_msg" JSON
            // string.
            val not = remoteMessage.notification
            if (not != null) {
                val data = remoteMessage.data
                // The optional "cotg_action" entry is passed along with the notification; it is
                // null when the data map is empty.
                val action = if (data.isEmpty()) null else data["cotg_action"]
                NotificationCenter.showServerMessage(not.title ?: "", not.body ?: "", action)
            } else {
                val data = remoteMessage.data
                if (!data.isEmpty()) {
                    val msg = data["cotg_msg"]
                    if (msg != null) {
                        // Malformed JSON throws here and lands in the Throwable handler below, so
                        // the message is dropped rather than crashing the service.
                        val json = JSONObject(msg!!)
                        val event = json.optString("event")
                        if (event == "new_download") {
                            AppPrefs.putLong(AppPrefs.get(Cotg.instance), "LastNewDwnldNotif.Download",
                                    System.currentTimeMillis())

                            val context = Cotg.instance
                            val modeValues = context.resources.getStringArray(R.array.pref_autodl_mode_values)
                            // indexOf gives -1 when the stored value is not in the values array,
                            // and max clamps that to 0. For example, a stored value equal to the
                            // second array entry gives 1, which schedules a download job; index 0
                            // or an unknown value sends the local broadcast instead.
                            val mode = Math.max(0,
                                    modeValues.indexOf(AppPrefs.get(context).getString(
                                            AutoDownloadSettings.PrefKeys.autoDlModeKey,
                                            context.getString(R.string.pref_autodl_mode_default))))
                            if (mode != 0)
                            // Ask for a run asap to the auto-download system
                                BgDownloadService.DownloadJobScheduler.scheduleOnDemand(
                                        this, false)
                            else {
                                val lbmgr = LocalBroadcastManager.getInstance(this)
                                // The broadcast reaches only receivers registered with
                                // LocalBroadcastManager in this process.
                                lbmgr.sendBroadcast(Intent("NewDownload.PushNotif"))
                            }
                        } else if (event == "logs_requested") {
                            val destination = json.optString("destination")
                            val requestTimeStr = json.optString("requestedTime")
                            val rangeStartStr = json.optString("rangeStart")
                            val rangeEndStr = json.optString("rangeEnd")

                            // Timestamps must match this pattern with a literal trailing Z and are
                            // read as UTC.
                            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                            fmt.timeZone = TimeZone.getTimeZone("UTC")

                            // A missing requestedTime falls back to the current time.
                            val requestTime: Date = if (requestTimeStr.length > 0) fmt.parse(requestTimeStr) else Date()
                            // The range bounds are only parsed, not forwarded
                            if (rangeStartStr.length > 0) fmt.parse(rangeStartStr)
                            if (rangeEndStr.length > 0) fmt.parse(rangeEndStr)

                            // An empty destination is passed as null.
                            SendLogsJobService.LogSendScheduler.scheduleLogSend(
                                    this,
                                    profile.user,
                                    if (destination.length == 0) null else destination,
                                    requestTime
                            )
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown; any other error is reported and logged so one bad message
            // does not stop the service.
            throw e
        } catch (e: Throwable) {
            exceptionReporter?.invoke(e)
            Log.w("MessageReceiverService", e.message ?: e.javaClass.name)
        }
    }

    /**
     * Stores the token in the companion. It registers only when the user has not opted out and a
     * user is configured, upgrading the default 0 to 1 so retries in sendRegistrationToServer
     * continue.
     */
    override fun onNewToken(token: String) {
        pushToken = token
        val prefs = AppPrefs.get(this)
        val pushNotifEnabled = prefs.getInt("PushNotifEnabled", 0)
        val cfg = ConnectionConfig.load()
        if (pushNotifEnabled != -1 && cfg.user != null) {
            if (pushNotifEnabled != 1) {
                AppPrefs.putInt(prefs, "PushNotifEnabled", 1)
            }
            sendRegistrationToServer(cfg, token, 0)
        }
    }

    companion object {
        /**
         * Only one registration runs at a time; starting a new one cancels the previous job.
         */
        private var registrationJob: Job? = null
        /** Set by onNewToken and by TokenRegistrationListener. */
        var pushToken: String? = null
        /**
         * Set before a Play services dialog is shown so repeated opt-in calls do not stack
         * dialogs; here it is cleared only on the updating-toast path.
         */
        public var registrationInProgress = false
        public val pushDeviceId: String

        /**
         * Runs on first companion access and needs Cotg.instance. It generates a UUID with dashes
         * removed (32 hex characters) once and persists it, so the device ID stays stable across
         * restarts.
         */
        init {
            val prefs = AppPrefs.get(Cotg.instance)
            var devId: String? = prefs.getString("PushNotifDeviceId", null)
            if (devId == null) {
                var uuid: String = UUID.randomUUID().toString()
                uuid = uuid.replace("-", "")
                AppPrefs.putString(prefs, "PushNotifDeviceId", uuid)
                devId = uuid
            }
            pushDeviceId = devId
        }

        /**
         * Skips work when the token equals the last one the server accepted. attempts starts at 0.
         * A call with 0 that fails retries with 1, then 2, and a failure at 2 stops because 2+1 >=
         * 3, so there are at most three tries, each 10 seconds apart.
         */
        fun sendRegistrationToServer(profile: ConnectionConfig, token: String, attempts: Int) {
            val prefs = AppPrefs.get(Cotg.instance)
            val tok = prefs.getString("PushNotifSentToken", null)
            if (tok == null || token != tok) {
                registrationJob?.cancel()
                registrationJob = GlobalScope.launch(Dispatchers.IO + CoroutineName("MessageReceiverService")) {
                    try {
                        val apl = Apollo(profile)
                        Apollo.invokeMethod(apl, "registerNotificationTarget", listOf(pushDeviceId, token), false)
                        // The token is recorded as sent only after the server call succeeds, so a
                        // failure leaves it eligible for a later retry.
                        AppPrefs.putString(AppPrefs.get(Cotg.instance), "PushNotifSentToken", token)
                        return@launch
                    } catch (e: Throwable) {
                        if (attempts + 1 >= 3)
                            return@launch
                    }
                    // Wait a bit, then fetch the push token again and retry
                    delay(10*1000)
                    val prefs = AppPrefs.get(Cotg.instance)
                    // The retry is abandoned if the user opted out during the delay.
                    if (prefs.getInt("PushNotifEnabled", 0) == 1)
                        fetchTokenAndRegister(attempts + 1, profile)
                }
            }
        }

        /**
         * Asks Firebase for the current token asynchronously; TokenRegistrationListener receives
         * the result along with the attempt count and config.
         */
        fun fetchTokenAndRegister(attempt: Int, cfg: ConnectionConfig) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenRegistrationListener(attempt, cfg))
        }

        fun optInForNotification(context: BaseActivity) {
            val prefs = AppPrefs.get(context)
            val pushNotifEnabled = prefs.getInt("PushNotifEnabled", 0)
            // When already enabled, it refetches only if this process has no token in memory yet.
            if (pushNotifEnabled == 1) {
                if (pushToken == null) {
                    // Fetch the token and register it again
                    fetchTokenAndRegister(0, context.settings)
                }
                return
            }

            val helper = GoogleApiAvailability.getInstance()
            val resultCode = helper.isGooglePlayServicesAvailable(context)
            if (resultCode == ConnectionResult.SUCCESS) {
                // Register again the current token
                AppPrefs.putInt(prefs, "PushNotifEnabled", 1)
                fetchTokenAndRegister(0, context.settings)
            } else {
                if (registrationInProgress)
                    return

                // The user previously chose to ignore this exact result code, so no prompt is
                // shown.
                if (prefs.getInt("GAPIErrorIgnore", -1) == resultCode)
                    return // Ignored (requested by user)

                registrationInProgress = true

                // Prompt dialog asking the user to enable PlayServices
                val buttonId: Int
                val messageTextId: Int
                val titleId: Int
                // Known fixable codes map to install, update or enable strings; any other code
                // leaves the IDs at 0 and falls through to the branches below.
                when (resultCode) {
                    ConnectionResult.SERVICE_MISSING -> {
                        titleId = R.string.google_play_services_install_title
                        messageTextId = R.string.google_play_services_install_text
                        buttonId = R.string.google_play_services_install_button
                    }
                    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                        titleId = R.string.google_play_services_update_title
                        messageTextId = R.string.google_play_services_update_text
                        buttonId = R.string.google_play_services_update_button
                    }
                    ConnectionResult.SERVICE_DISABLED -> {
                        titleId = R.string.google_play_services_enable_title
                        messageTextId = R.string.google_play_services_enable_text
                        buttonId = R.string.google_play_services_enable_button
                    }
                    else -> {
                        titleId = 0
                        messageTextId = 0
                        buttonId = 0
                    }
                }

                // Three buttons: fix through GooglePlayErrorListener, dismiss, or ignore this
                // result code through IgnoreGapiErrorListener.
                if (messageTextId != 0) {
                    val appName = context.getString(R.string.app_name)
                    val text = context.getString(messageTextId, appName)
                    val title = context.getString(titleId)

                    DialogUtils.buildMessageDialog(context, text, title) {
                        builder.setPositiveButton(buttonId, GooglePlayErrorListener(this, helper, context, resultCode))
                        builder.setNeutralButton(android.R.string.ok, NoOpClickListener())
                        builder.setNegativeButton(R.string.google_play_services_ignore_button, IgnoreGapiErrorListener(context, resultCode))
                    }.builder.show()

                } else if (resultCode == ConnectionResult.SERVICE_UPDATING) {
                    val appName = context.getString(R.string.app_name)
                    val text = context.getString(R.string.google_play_services_updating_text, appName)
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                    registrationInProgress = false

                } else {
                    val appName = context.getString(R.string.app_name)
                    val text = context.getString(R.string.google_play_services_unsupported_text, appName)
                    val title = context.getString(R.string.common_google_play_services_notification_ticker)

                    DialogUtils.buildMessageDialog(context, text, title) {
                        builder.setPositiveButton(android.R.string.ok, NoOpClickListener())
                        builder.setNegativeButton(R.string.google_play_services_ignore_button, IgnoreGapiErrorListener(context, resultCode))
                    }.builder.show()
                }
            }
        }

        /**
         * Marks the user as opted out and removes the sent token, so a later opt-in re-registers
         * even the same token. The server is told to unregister only when sessions are active and
         * the old config has a URL.
         */
        fun optOutFromNotification(context: Cotg, oldConfig: ConnectionConfig) {
            GlobalScope.launch(Dispatchers.IO) {
                AppPrefs.get(context).edit()
                        .putInt("PushNotifEnabled", -1)
                        .remove("PushNotifSentToken")
                        .apply()
                if (context.hasActiveSessions() && oldConfig.url != null) {
                    val apl = Apollo(oldConfig)
                    Apollo.invokeMethod(apl, "unregisterNotificationTarget", listOf(pushDeviceId), false)
                }
            }
        }
    }
}
