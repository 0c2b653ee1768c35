package compat

import android.app.job.JobInfo
import android.os.Build
import androidx.annotation.RequiresApi

/** JobInfo settings that only exist from a given API level on. */
object JobInfoCompat {
    /** The periodic download check is background work: it yields to what the user waits for. */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun configureApi33(builder: JobInfo.Builder) {
        builder.setPriority(JobInfo.PRIORITY_LOW)
    }

    /** A form submission is work the user waits for: it runs without delay while the app is in front. */
    @RequiresApi(Build.VERSION_CODES.P)
    fun configureForApi28(builder: JobInfo.Builder) {
        builder.setImportantWhileForeground(true)
    }
}
