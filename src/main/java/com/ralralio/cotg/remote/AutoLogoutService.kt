/*
 * Scheduled job that, on the IO dispatcher, loads the stored connection config and applies logout
 * schedules when a user is set. onStartJob keeps the launched Job so onStopJob can cancel it.
 */
package com.ralralio.cotg.remote

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.util.ConnectionConfig
import app.util.LogExceptionHandler

class AutoLogoutService : JobService() {
    companion object {
        const val JOB_ID = 0
    }

    var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean =
        GlobalScope.launch(Dispatchers.IO + LogExceptionHandler("AutoLogoutService")) {
            var completed = false
            try {
                val addressBook = ConnectionConfig.load()
                if (addressBook.user != null) {
                    LoginManager.checkAndApplyLogoutSchedules(addressBook, false)
                }
                completed = true
            } catch (e: CancellationException) {
                // Cancellation ends the coroutine quietly; the job asks to be rescheduled below.
            } finally {
                // Runs after success, cancellation or any other exception, asking for a reschedule
                // unless the work completed.
                jobFinished(params, !completed)
            }
        }.let {
            job = it
            // Returning true keeps the job open until jobFinished is called from the coroutine.
            true
        }

    override fun onStopJob(params: JobParameters): Boolean {
        // A job still running when stopped asks to be rescheduled.
        val result = job?.isActive == true
        job?.cancel()
        job = null
        return result
    }
}
