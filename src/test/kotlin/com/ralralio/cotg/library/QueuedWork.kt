package com.ralralio.cotg.library

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Looper
import androidx.core.app.JobIntentService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.time.Duration

/**
 * The job scheduler keeps the work that JobIntentService.enqueueWork hands it, and [runQueuedWork]
 * runs it in its service, as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class QueuedWork : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    companion object {
        val queue = ArrayList<Pair<String, Intent>>()
    }

    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        synchronized(queue) { queue += job.service.className to work.intent }
        return super.enqueue(job, work)
    }
}

/** Runs the queued work, and what that work queues, until none is left; waits up to 3 s for the first. */
fun runQueuedWork() {
    val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
    onHandleWork.isAccessible = true
    var waited = 0
    while (synchronized(QueuedWork.queue) { QueuedWork.queue.isEmpty() } && waited++ < 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    while (true) {
        val (service, intent) = synchronized(QueuedWork.queue) { QueuedWork.queue.removeFirstOrNull() } ?: break
        @Suppress("UNCHECKED_CAST")
        onHandleWork.invoke(Robolectric.setupService(Class.forName(service) as Class<JobIntentService>), intent)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
