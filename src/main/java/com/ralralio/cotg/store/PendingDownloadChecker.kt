/*
 * Keeps a cached list of pending downloads and refreshes it by querying directly in manual mode or
 * by scheduling a background download job when auto-download is on. It listens on a local
 * broadcast manager: a network-status broadcast starts a non-user check, and a download-completion
 * broadcast resumes a suspended user-initiated request. Non-user checks are throttled by
 * lastCheckTime against an interval chosen from the push and auto-download settings.
 * updateScheduling starts a ten-minute polling loop in manual mode and clears the cached list when
 * auto-download takes over. Each change to the list is announced with a count broadcast.
 */
package com.ralralio.cotg.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.repository.BookItem
import com.objectiflune.captureonthego.R
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.ConnectionConfig
import kotlinx.coroutines.CoroutineName
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import com.ralralio.utility.DateConverter

/**
 * Handles the suspend/broadcast dance for on-demand pending download checks.
 */
class PendingDownloadChecker(localBroadcastManager: LocalBroadcastManager) : BroadcastReceiver() {


    /**
     * Last fetched list. It is replaced only when its contents differ from a new fetch and is
     * cleared when auto-download takes over; returnResult hands out copies of it.
     */
    val pendingDownloads = ArrayList<BookItem>()
    /**
     * Elapsed-realtime milliseconds of the last check; 0 means never checked or reset, which turns
     * off throttling in requestDownloadCheckAndDownload.
     */
    private var lastCheckTime = 0L

    /**
     * Manual-mode polling loop; null when no loop is running.
     */
    private var scheduledJob: Job? = null
    /**
     * The one suspended user-initiated auto-mode request; a newer request cancels it, and
     * onReceive clears it on completion.
     */
    private var pendingRequest: CancellableContinuation<List<BookItem>>? = null

    init {
        val iFilt = IntentFilter()
            .apply {
                addAction("On.NetworkStatus")
                addAction("BgTaskCompleted.Download")
            }
        // Registered at construction, so both actions reach onReceive from the moment the object
        // exists.
        localBroadcastManager.registerReceiver(this, iFilt)
    }

    /** Fetches the pending download list and notifies listeners when it changed. */
    suspend fun checkPendingDownloadsManualMode(connectionConfig: ConnectionConfig): List<BookItem> = withContext(Dispatchers.Main) {
        val previousCheckTime = lastCheckTime
        // Stamped before the fetch as well as after it, so if the fetch suspends, a throttled
        // caller running meanwhile treats the check as recent.
        lastCheckTime = SystemClock.elapsedRealtime()
        try {
            val newDownloads = PendingDownloadHelper.getPendingDownloadList(connectionConfig)
            lastCheckTime = SystemClock.elapsedRealtime()


            // Sizes are compared first, so the indexed access only runs on equal sizes. Example:
            // old [A, B] and new [A, C] notify, while identical contents send no broadcast.
            val needNotify = newDownloads.size != pendingDownloads.size ||
                    pendingDownloads.withIndex().any { (index, item) -> item != newDownloads[index] }
            if (needNotify) {
                DateConverter.replaceContents(pendingDownloads, newDownloads)
                notifyCountChanged()
            }


            // The freshly fetched list is returned even when the cache was left unchanged.
            newDownloads
        } catch (e: Throwable) {
            // Restore the previous check time so that the failed check is retried
            lastCheckTime = previousCheckTime
            throw e
        }
    }

    /**
     * Receivers must treat a missing itemIds extra as no items, because it is only added for a
     * non-empty list.
     */
    fun notifyCountChanged() {
        val intent = Intent("CountChanged.Download")
            .putExtra("count", pendingDownloads.size)

        if (pendingDownloads.isNotEmpty()) {
            intent.putExtra("itemIds", pendingDownloads.map { it.rowId }.toLongArray())
        }

        LocalBroadcastManager.getInstance(Cotg.getInstance()).sendBroadcast(intent)
    }

    /** Returns result based on the [isAutoEnabled]. */
    private fun returnResult(isAutoEnabled: Boolean): List<BookItem> = if (isAutoEnabled) emptyList() else pendingDownloads.toList()

    /**
     * Returns an empty list in auto mode, since results arrive through the background job, and a
     * copy of the cached list in manual mode. Fetch failures propagate to the caller.
     */
    suspend fun requestDownloadCheckAndDownload(context: Context, connectionConfig: ConnectionConfig, isUserAction: Boolean): List<BookItem> {
        val isAutoEnabled = AutoDownloadSettings.getAutoDownloadMode() != 0
        if (connectionConfig.user == null) return returnResult(isAutoEnabled)

        // If push notifications are enabled, check every six hours.
        // Otherwise use the auto-download frequency, or fifteen minutes in manual mode.
        val refreshInterval = when {
            AutoDownloadSettings.isPushNotifEnabled() -> 21600000L
            // The frequency is taken as seconds, so a setting of 300 gives 300000 ms.
            AutoDownloadSettings.getAutoDownloadMode() != 0 -> AutoDownloadSettings.getAutoDownloadFrequency() * 1000L
            else -> 900000L
        }
        if (!isUserAction) {
            // Only non-user requests are throttled. Example: with a 900000 ms interval and a check
            // 600000 ms ago, the request is inside the window and falls through to the preference
            // test.
            if (lastCheckTime != 0L && SystemClock.elapsedRealtime() - lastCheckTime <= refreshInterval) {

                val appPreferences = AppPrefs.get(Cotg.getInstance())

                // If no new-download notification arrived since the last check, return
                val lastCheckTime = appPreferences.getLong("LastDownloadCheck.Download", 0L)
                // The local lastCheckTime shadows the field and holds a stored preference
                // timestamp. A new-download notification newer than it lets the check go ahead
                // despite the window.
                if (appPreferences.getLong("LastNewDwnldNotif.Download", 0L) <= lastCheckTime)
                    return returnResult(isAutoEnabled)
            }
        }
        if (isAutoEnabled) {
            val cotg = Cotg.getInstance()
            // Mode 1 only downloads over unmetered networks
            val hasActiveSession = if (!isUserAction && AutoDownloadSettings.getAutoDownloadMode() == 1) {
                // Only non-user requests in mode 1 require an unmetered network; user actions
                // accept any active session.
                cotg.activeSessions.any { network ->
                    val capabilities = cotg.connManager.getNetworkCapabilities(network)
                    capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                }
            } else {
                cotg.hasActiveSessions()
            }
            if (!hasActiveSession) return returnResult(isAutoEnabled)
            if (isUserAction) {
                // Resumed by onReceive when the background download task completes
                return suspendCancellableCoroutine { continuation ->
                    // Cancel any previous pending request
                    pendingRequest?.cancel()
                    // Stored before scheduling so that the completion broadcast can find it.
                    pendingRequest = continuation
                    BgDownloadService.DownloadJobScheduler.scheduleOnDemand(context, isUserAction)
                    lastCheckTime = SystemClock.elapsedRealtime()
                }
            } else {
                // Fire and forget: the job is scheduled and the caller gets an empty list at once.
                BgDownloadService.DownloadJobScheduler.scheduleOnDemand(context, isUserAction)
                lastCheckTime = SystemClock.elapsedRealtime()

                // Don't wait for results
                return emptyList()
            }
        } else {
            val cotg = Cotg.getInstance()
            // Without an active session, nothing is fetched and the cached list is returned as it
            // stands.
            if (!cotg.hasActiveSessions()) return pendingDownloads.toList()
            val downloads = checkPendingDownloadsManualMode(connectionConfig)
            if (isUserAction && downloads.isEmpty()) {
                Toast.makeText(context, R.string.got_no_pending_downloads, Toast.LENGTH_SHORT).show()
            }
            // After a successful check this copy matches downloads, because the cache was replaced
            // whenever the contents differed.
            return returnResult(isAutoEnabled)
        }
    }

    /** Called when auto-download mode changes. Reschedules or cancels the manual-mode polling loop.
     */
    fun updateScheduling() {
        val isPushNotifEnabled = AutoDownloadSettings.isPushNotifEnabled()
        val isAutoEnabled = AutoDownloadSettings.getAutoDownloadMode() != 0
        // Manual mode means both push notifications and auto-download are off.
        if (!isPushNotifEnabled && !isAutoEnabled) {
            // Manual mode: restart the fixed-delay polling loop (every 10 min).
            scheduledJob?.cancel()
            // The loop waits before its first check, so the first poll comes ten minutes after the
            // loop starts. Rethrowing CancellationException lets cancel() stop it.
            scheduledJob = GlobalScope.launch(Dispatchers.Main + CoroutineName("PendingDownloadChecker")) {
                while (true) {
                    delay(600000L)
                    // The config is reloaded on every pass, so a logout stops the checks without
                    // restarting the loop.
                    val prefs = ConnectionConfig.load()
                    if (prefs.user != null) {
                        try {
                            checkPendingDownloadsManualMode(prefs)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A failed check is retried on the next poll.
                        }
                    }
                }
            }
        } else {
            // Not manual mode: cancel manual-mode polling
            scheduledJob?.cancel()
            scheduledJob = null

            // Auto-download takes over: drop the manually polled list.
            if (AutoDownloadSettings.getAutoDownloadMode() != 0) {
                val shouldNotify = pendingDownloads.isNotEmpty()
                pendingDownloads.clear()
                // Reset so that the next non-user request is not throttled.
                lastCheckTime = 0L
                if (shouldNotify) {
                    notifyCountChanged()
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "On.NetworkStatus" -> {
                val connectionConfig = ConnectionConfig.load()
                if (connectionConfig.user == null) return
                // Runs as a non-user request, so throttling and the mode-1 network rule apply;
                // failures are dropped.
                GlobalScope.launch(Dispatchers.Main + CoroutineName("PendingDownloadChecker")) {
                    try {
                        requestDownloadCheckAndDownload(context, connectionConfig, false)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed check is retried on a later request.
                    }
                }
            }
            "BgTaskCompleted.Download" -> {
                // The field is cleared before the activity test, so a cancelled continuation is
                // discarded without being resumed.
                pendingRequest
                    ?.also { pendingRequest = null }
                    ?.takeIf { it.isActive }
                    ?.also { cont ->
                        val total = intent.getIntExtra("total", 0)
                        val installed = intent.getIntExtra("installed", 0)
                        val isUserAction = intent.getBooleanExtra("isUserAction", false)
                        val failureReason = intent.getStringExtra("error")
                        // Failure only when nothing was installed and an error is present.
                        // Example: installed 2 with an error resumes normally.
                        if (installed == 0 && failureReason != null) {
                            cont.resumeWithException(Exception(failureReason))
                        } else {
                            if (isUserAction && total == 0 && failureReason == null) {
                                GlobalScope.launch(Dispatchers.Main + CoroutineName("PendingDownloadChecker")) {
                                    Toast.makeText(context, R.string.got_no_pending_downloads, Toast.LENGTH_SHORT).show()
                                }
                            }
                            // The caller always receives an empty list here, never the downloaded
                            // items.
                            cont.resume(emptyList())
                        }
                    }
            }
        }
    }
}
