/*
 * Runs background checks that install pending downloads for the signed-in user, as either a
 * periodic job or an on-demand job through JobScheduler. DownloadJobScheduler builds both jobs.
 * Each accepted onStartJob hands the work to PendingDownloadHelper on a coroutine, then broadcasts
 * the counts and first error to the UI. The shared activeJobCount keeps a single coroutine at
 * work: requests that arrive meanwhile only raise the count, and the finishing run then schedules
 * one more on-demand check. pendingUserActions carries the user-initiated flag of those merged
 * requests to that follow-up.
 */
package com.ralralio.cotg.store

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralralio.cotg.Cotg
import com.ralralio.utility.http.HttpStatusException
import com.objectiflune.captureonthego.R
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import kotlinx.coroutines.CoroutineName
import app.util.ConnectionConfig
import compat.JobInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class BgDownloadService : JobService() {
    /**
     * Coroutine of the current run, kept so onStopJob can cancel it.
     */
    private var downloadJob: Job? = null

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        val userProfile = ConnectionConfig.load()
        if (userProfile.user == null) {
            // Not signed-in => don't start
            return false
        }
        // incrementAndGet returns the new value, so 1 means nothing else is running; later starts
        // leave the count raised on purpose, which is how the running coroutine learns a check was
        // requested meanwhile.
        val prevActive = activeJobCount.incrementAndGet()
        val jobName = when(jobParameters.jobId) {
            RENEW_DOWNLOAD_LINKS_JOB_ID -> "On-demand download check"
            CHECK_UPDATES_JOB_ID -> "Periodic download check"
            else -> jobParameters.jobId.toString()
        }
        if (prevActive == 1) {
            downloadJob = GlobalScope.launch(Dispatchers.Default + CoroutineName("BgDownloadService")) {
                // scheduleOnDemand writes this extra as 1 or 0; periodic jobs lack it and read as
                // 0.
                val isUserAction = (jobParameters.extras.getInt("isUserAction", 0) != 0)
                val result = try {
                    PendingDownloadHelper
                        .checkAndInstallPendingDownloads(Cotg.instance(), userProfile, isUserAction)
                } catch (e: Throwable) {
                    PendingDownloadHelper.CheckPendingResult(0, 0, listOf(e))
                }
                val total = result.total
                val installedCount = result.installedCount
                val errors = result.errors

                // With no errors all() is true, so a clean run such as 3 of 3 installed gives
                // true; its negation is the reschedule flag, so only runs with uninstalled items
                // or a non-HTTP error ask JobScheduler to retry.
                val failedAll = (total == installedCount) && errors.all { it is HttpStatusException }
                // A cancellation is not reported; the first other exception's message becomes the
                // "error" extra.
                val exception = errors.firstOrNull { it !is CancellationException }
                val exceptionMessage = exception?.localizedMessage
                // Notify the UI that we are done
                LocalBroadcastManager.getInstance(this@BgDownloadService).sendBroadcast(
                    Intent("BgTaskCompleted.Download")
                        .putExtra("total", total)
                        .putExtra("installed", installedCount)
                        .putExtra("isUserAction", isUserAction)
                        .also { if (exceptionMessage != null) it.putExtra("error", exceptionMessage) }
                )
                // Tell the framework that the job has completed and whether it needs to be rescheduled
                jobFinished(jobParameters, !failedAll)

                // Finish our job
                val numActiveJobs = activeJobCount.getAndSet(0)
                // getAndSet(0) reads and clears in one step, so requests raising the count after
                // it start a fresh run; any value other than 1 means a request arrived during this
                // run.
                if (numActiveJobs != 1) {
                    // Ugh, someone scheduled an on-demand call while we were working.
                    // Let's check if someone requested the call from the UI so we keep the correct value of
                    // user-initiated flag
                    val wasUserAction = pendingUserActions.getAndSet(0)
                    // wasUserAction counts merged user requests, so any one of them makes the
                    // follow-up user-initiated and allowed on metered networks.
                    launch(Dispatchers.Main) {
                        DownloadJobScheduler.scheduleOnDemand(Cotg.instance(), wasUserAction > 0)
                    }
                }
            }
            // True tells JobScheduler the work continues until jobFinished is called.
            return true
        } else {
            // Do nothing if you are already downloading updates
            val isUserAction = jobParameters.extras.getInt("isUserAction", 0) != 0
            // The rejected request's user flag is kept for the follow-up that the running job
            // schedules when it ends.
            if (isUserAction) {
                pendingUserActions.incrementAndGet()
            }
            Log.w("BgDownloadService", "$jobName: There is already active job running")
            return false
        }
    }

    /**
     * The system calls this to stop a running job; the coroutine is cancelled and false asks for
     * no reschedule.
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        val jobName = when(jobParameters.jobId) {
            RENEW_DOWNLOAD_LINKS_JOB_ID -> "On-demand download check"
            CHECK_UPDATES_JOB_ID -> "Periodic download check"
            else -> jobParameters.jobId.toString()
        }
        downloadJob?.cancel()
        downloadJob = null
        return false
    }

    object DownloadJobScheduler {

        fun scheduleOnDemand(context: Context, isUserAction: Boolean) {
            // Only schedulePeriodic sets a nonzero time, so requests within 5000 ms of it are
            // dropped: one 3 s later returns here, one 6 s later proceeds and clears the time.
            if (lastCheckTime > 0L && SystemClock.elapsedRealtime() - lastCheckTime < MIN_SCHEDULE_INTERVAL) {
                // Checked just a moment ago
                return
            }
            // Reset the last check time
            lastCheckTime = 0
            // Counted before the active check so a running job that absorbs this request sees the
            // flag.
            if (isUserAction)
                pendingUserActions.incrementAndGet()
            // Schedule an on-demand job unless one is already active
            val alreadyActive = activeJobCount.run {
                // compareAndSet(1, 2) marks a lone running job as owing a follow-up; a higher
                // count means it is already marked. Only 0 lets a new job be scheduled.
                compareAndSet(1, 2) || get() != 0
            }
            if (!alreadyActive) {
                // The new job carries the user-initiated flag in its extras instead
                if (isUserAction)
                    // The new job carries the flag in its extras instead, so the counter is taken
                    // back.
                    pendingUserActions.decrementAndGet()
                // Let's create a job and schedule it
                val unmeteredOnly = when {
                    isUserAction -> false // For user-initiated checks, allow metered connection
                    else -> {
                        val appContext = Cotg.instance()
                        val modeValues = appContext.resources.getStringArray(R.array.pref_autodl_mode_values)
                        val mode = AppPrefs.get(appContext).getString(
                            AutoDownloadSettings.PrefKeys.autoDlModeKey,
                            appContext.getString(R.string.pref_autodl_mode_default)
                        )
                        // A stored mode missing from the values gives index -1, clamped to 0; only
                        // index 1 requires an unmetered network.
                        max(0, modeValues.indexOf(mode)) == 1
                    }
                }
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val extras = PersistableBundle().also {
                    it.putInt("isUserAction", if (isUserAction) 1 else 0)
                }
                val builder = JobInfo
                    .Builder(
                        RENEW_DOWNLOAD_LINKS_JOB_ID,
                        ComponentName(context, BgDownloadService::class.java)
                    )
                    .setRequiredNetworkType(
                        when {
                            unmeteredOnly -> JobInfo.NETWORK_TYPE_UNMETERED
                            else -> JobInfo.NETWORK_TYPE_ANY
                        }
                    )
                    .setOverrideDeadline(1000)
                    .setExtras(extras)
                jobScheduler
                    .schedule(builder.build())
            }
        }

        fun schedulePeriodic(context: Context) {
            // Schedule updates only if updates are on and the user is signed in
            val userProfile = ConnectionConfig.load()
            val isAutoDownloadModeDisabled = (AutoDownloadSettings.getAutoDownloadMode() == 0)
            val isSignedOut = (userProfile.user == null)
            // Auto-download mode 0 or no signed-in user cancels the periodic job instead of
            // scheduling it.
            if ( isAutoDownloadModeDisabled || isSignedOut) {
                // Updates are off or nobody is signed in, cancel the periodic task
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.cancel(CHECK_UPDATES_JOB_ID)
            } else {
                val mode = AutoDownloadSettings.getAutoDownloadMode()
                // With push notifications the period is 21600 s, i.e. 21,600,000 ms; otherwise the
                // configured frequency is read as seconds and scaled the same way.
                val recurrenceMs = if (AutoDownloadSettings.isPushNotifEnabled()) {
                    // 6 hours
                    FALLBACK_REFRESH_SECS * 1000
                } else {
                    AutoDownloadSettings.getAutoDownloadFrequency() * 1000
                }

                // Set only while zero, so the on-demand debounce counts from the first periodic
                // scheduling after a reset.
                if (lastCheckTime == 0L) {
                    lastCheckTime = SystemClock.elapsedRealtime()
                }
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val builder = JobInfo
                    .Builder(
                        CHECK_UPDATES_JOB_ID,
                        ComponentName(context, BgDownloadService::class.java)
                    )
                    .setPeriodic(recurrenceMs)
                    .setRequiredNetworkType(
                        when (mode) {
                            // Mode 1 is the same index scheduleOnDemand treats as unmetered-only.
                            1 -> JobInfo.NETWORK_TYPE_UNMETERED // Unmetered only
                            else -> JobInfo.NETWORK_TYPE_ANY
                        }
                    )
                    .setPersisted(true) // Have the job survive after reboot
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    JobInfoCompat.configureApi33(builder)
                }
                jobScheduler.schedule(builder.build())
            }
        }
    }

    companion object {
        /** Starts the background download checks of the signed-in user, as the auto-download settings ask. */
        fun start(context: Context) = DownloadJobScheduler.schedulePeriodic(context)

        /**
         * Elapsed realtime of the last periodic scheduling; on-demand checks
         * shortly after it are skipped.
         */
        private var lastCheckTime: Long = 0

        /**
         * The running job plus requests merged into it: 0 idle, 1 running, above 1 a follow-up is
         * owed.
         */
        private val activeJobCount = AtomicInteger(0)
        /**
         * User-initiated requests merged into a running job; read and cleared when it ends.
         */
        private val pendingUserActions = AtomicInteger(0)

        /**
         * Fixed IDs let onStartJob tell the two job kinds apart and let cancel target the periodic
         * one.
         */
        private const val RENEW_DOWNLOAD_LINKS_JOB_ID = 1096624448
        private const val CHECK_UPDATES_JOB_ID = 1620914787
        /**
         * Milliseconds after periodic scheduling during which on-demand requests are dropped.
         */
        private const val MIN_SCHEDULE_INTERVAL = 5000L
        private const val FALLBACK_REFRESH_SECS = 21600L
    }
}
