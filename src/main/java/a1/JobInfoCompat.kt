package a1

import android.app.job.JobInfo
import android.os.Build
import androidx.annotation.RequiresApi

/** JobInfo.Builder options that only newer API levels have. */
object JobInfoCompat {
    /** API 28: the job runs without delay while the app is in the foreground. */
    @RequiresApi(Build.VERSION_CODES.P)
    fun configureForApi28(builder: JobInfo.Builder): JobInfo.Builder = builder.setImportantWhileForeground(true)
}
