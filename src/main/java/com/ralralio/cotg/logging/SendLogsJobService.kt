/*
 * Sends operation logs in the background through JobScheduler. scheduleLogSend stores the
 * requesting user, optional destination and request time in the job extras, and it picks a network
 * constraint from the auto-download preference. When the job runs, onStartJob checks those extras
 * against the signed-in profile and calls OperationLogs.sendLogs on an IO coroutine. onStopJob
 * cancels that coroutine and asks for no retry.
 */
package com.ralralio.cotg.logging

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.ConnectionConfig
import com.ralralio.cotg.Cotg
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Date

class SendLogsJobService : JobService() {

    private var job: Job? = null

    /**
     * Returning false with no signed-in user ends the job at once. Returning true tells the system
     * the work goes on in the coroutine, which calls jobFinished when the send ends or is dropped.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val userProfile = ConnectionConfig.load()
        if (userProfile.user == null) {
            return false
        }
        // The coroutine is kept in job so onStopJob can cancel it.
        job = GlobalScope.launch(Dispatchers.IO + CoroutineName("SendLogsJobService")) {
            val requestUser = params.extras.getString(LOG_SEND_USER, null)
            val destination = params.extras.getString(LOG_SEND_DESTINATION, null)
            val requestTime = params.extras.getLong(LOG_SEND_TIME, 0L)
            val rangeStart = params.extras.getLong(LOG_SEND_RANGE_START, 0L)
            val rangeEnd = params.extras.getLong(LOG_SEND_RANGE_END, 0L)
            // A request made by a different user than the one now signed in, or with no positive
            // time, is dropped without sending and the job is marked finished.
            if (requestUser == null
                || requestUser != userProfile.user
                || requestTime <= 0L
            ) {
                jobFinished(params, false)
                return@launch
            }
            // Zero or absent range bounds become null, so the send gets no start or end limit for
            // that side.
            OperationLogs.sendLogs(
                userProfile, destination, Date(requestTime),
                if (rangeStart > 0L) Date(rangeStart) else null,
                if (rangeEnd > 0L) Date(rangeEnd) else null
            )
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning false asks the system not to reschedule the stopped job.
        job?.cancel()
        job = null
        return false
    }

    companion object LogSendScheduler {
        private const val LOG_SEND_USER = "RequestUser"
        private const val LOG_SEND_DESTINATION = "RequestDestination"
        private const val LOG_SEND_TIME = "RequestTime"
        private const val LOG_SEND_RANGE_START = "RangeStart"
        private const val LOG_SEND_RANGE_END = "RangeEnd"

        fun scheduleLogSend(context: Context, user: String, destination: String?, date: Date) {
            val appContext = Cotg.appContext
            val modeValues = appContext.resources.getStringArray(R.array.pref_autodl_mode_values)
            val valueText = AppPrefs.get(appContext)
                .getString(AutoDownloadSettings.PrefKeys.autoDlModeKey, appContext.getString(R.string.pref_autodl_mode_default))
            // An unrecognised preference value gives index -1, which is clamped to 0 and so
            // selects any network.
            val modeIndex = maxOf(0, modeValues.indexOf(valueText))
            // the second auto-download mode requires an unmetered network
            val networkType = if (modeIndex == 1) JobInfo.NETWORK_TYPE_UNMETERED
            else JobInfo.NETWORK_TYPE_ANY

            val componentName = ComponentName(context, SendLogsJobService::class.java)
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val extras = PersistableBundle()
            extras.putString(LOG_SEND_USER, user)
            // The destination key is left out when it is null, and the job then reads it back as
            // null.
            if (destination != null) {
                extras.putString(LOG_SEND_DESTINATION, destination)
            }
            extras.putLong(LOG_SEND_TIME, date.time)

            // A fixed job id means a new schedule replaces any still-pending send, and the
            // one-second override deadline lets the job run even if the network constraint is not
            // yet met.
            val jobInfo = JobInfo.Builder(1182658825, componentName)
                .setRequiredNetworkType(networkType)
                .setOverrideDeadline(1000L)
                .setExtras(extras)
                .build()
            jobScheduler.schedule(jobInfo)
        }
    }
}
