/*
 * Schedules and runs a background job that submits the forms waiting in FormSubmitter once any
 * network is available. scheduleIfNeededAsync decides on an IO coroutine whether the job needs
 * scheduling. scheduleJob records the time and enqueues the job under its fixed id. When the
 * system starts the job, onStartJob submits on a coroutine and reports the outcome through
 * jobFinished, and onStopJob cancels that coroutine. The companion's flags and instance are shared
 * by every call.
 */
package com.ralralio.cotg.formsubmit

import compat.JobInfoCompat
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.ralralio.cotg.Cotg
import app.util.ConnectionConfig
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class FormSubmitService : JobService() {
    private var job: Job? = null

    companion object {
        private var isJobRunning = false

        /** The service while its job runs. */
        var instance: FormSubmitService? = null

        /**
         * Queries the fixed id directly on API 24 and later, and scans all pending jobs on older
         * versions.
         */
        private fun isJobScheduled(context: Context): Boolean {
            val jobScheduler = context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler

            val hasScheduledJob = if (Build.VERSION.SDK_INT >= 24) {
                val pendingJob = jobScheduler.getPendingJob(1023058446)
                pendingJob != null
            } else {
                val allPendingJobs = jobScheduler.allPendingJobs
                if (allPendingJobs.isNotEmpty()) {
                    allPendingJobs.any { it.id == 1023058446 }
                } else {
                    false
                }
            }
            return hasScheduledJob
        }

        fun scheduleJob(context: Context) {
            // Recording the time before scheduling lets scheduleIfNeededAsync skip rescheduling
            // during the following five minutes.
            lastScheduleTime = SystemClock.elapsedRealtime()
            val jobScheduler = context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            val componetName = ComponentName(Cotg.getInstance(), FormSubmitService::class.java)
            val jobInfo = JobInfo.Builder(1023058446, componetName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            if (Build.VERSION.SDK_INT >= 28) {
                JobInfoCompat.configureForApi28(jobInfo)
            }
            // With the 1000 ms override deadline, the job runs within about a second even when its
            // network constraint is unmet.
            jobScheduler.schedule(jobInfo.setOverrideDeadline(1000)
                .build())
        }

        private var lastScheduleTime = 0L

        fun scheduleIfNeededAsync(context: Context) {
            GlobalScope.launch(Dispatchers.IO + CoroutineName("FormSubmitService")) {
                // Holding the companion's monitor keeps two concurrent callers from both deciding
                // to schedule.
                synchronized(FormSubmitService) {
                    if (FormSubmitter.hasPendingForms()) {
                        // Schedules when no job is pending, or when none is running and the last
                        // schedule is unset or at least 5 minutes old; for example, 4 minutes
                        // after a schedule, with the job still pending and not running, nothing
                        // happens.
                        if (!isJobScheduled(context) || (!isJobRunning
                                    && !(lastScheduleTime != 0L && SystemClock.elapsedRealtime()
                                - lastScheduleTime < 5 * 60 * 1000))
                        ) // 5 mins
                            scheduleJob(context)
                    }
                }
            }
        }
    }

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        instance = this
        // Returning true below tells the system that work continues on this coroutine until
        // jobFinished is called.
        job = GlobalScope.launch(Dispatchers.IO + CoroutineName("FormSubmitService")) {
            val userName = ConnectionConfig.load().user ?: ""
            isJobRunning = true
            try {
                val result = FormSubmitter.submitPendings(this@FormSubmitService, userName)
                // When submitPendings returns false, this asks the system to reschedule.
                jobFinished(jobParameters, !result)
            } catch (_: CancellationException) {
                // cancelled
            } catch (e: Throwable) {
                // Other failures are logged with their message, or with the class name when the
                // message is null, and then request a reschedule.
                var message = e.message
                if (message == null) message = e.javaClass.name
                Log.w("FormSubmitService", message)
                jobFinished(jobParameters, /* needsReschedule = */ true)
            } finally {
                // Cleared on every exit, including cancellation, so the five-minute check in
                // scheduleIfNeededAsync applies again.
                isJobRunning = false
            }
        }

        return true
    }

    /**
     * With no coroutine, returns false (nothing to redo); otherwise cancels it and returns true to
     * request a reschedule.
     */
    override fun onStopJob(jobParameters: JobParameters) = if (job == null) false else {
        job?.cancel()
        job = null
        true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared state when the system destroys the service, so later schedule checks
        // do not see a running job.
        isJobRunning = false
        instance = null
    }

    /**
     * A document of the library reached state 3 (submitted) while the job runs: its row left the
     * outbox with the submission, so the running pass has nothing more to do for it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onEditOnServer(id: Long) = Unit
}
