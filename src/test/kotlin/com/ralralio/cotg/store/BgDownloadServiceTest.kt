/*
 * Runs BgDownloadService as the job scheduler would, and checks what it installs and whether it
 * asks to run again. runJob builds JobParameters through reflection and starts the service. It
 * then idles the main looper until the BgTaskCompleted.Download broadcast arrives, and returns
 * that intent with the reschedule flag. The test makes the server fail guide.pdf once. The first
 * run then installs one of two bundles and asks to be rescheduled, and the second run installs the
 * remaining one and does not.
 */
package com.ralralio.cotg.store

import android.app.job.JobParameters
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PersistableBundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralralio.cotg.repository.ContentHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background download job installs the server's pending bundles, and is run again after a failed one. */
@RunWith(RobolectricTestRunner::class)
class BgDownloadServiceTest : StoreFixture() {
    /** Runs one periodic job to its end; returns its completion broadcast and whether it asked to run again. */
    private fun runJob(): Pair<Intent, Boolean> {
        // Collects completion broadcasts; the receiver is registered before the job starts so none
        // is missed.
        val done = ArrayList<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { done.add(intent) }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("BgTaskCompleted.Download"))
        // The JobParameters constructor is hidden, so it is reached by reflection with this exact
        // parameter list; only the job id and an empty extras bundle are filled in.
        val params = JobParameters::class.java.getConstructor(IBinder::class.java, String::class.java, Int::class.java,
            PersistableBundle::class.java, Bundle::class.java, ClipData::class.java, Int::class.java, Boolean::class.java,
            Boolean::class.java, Boolean::class.java, Array<Uri>::class.java, Array<String>::class.java, Network::class.java)
            .newInstance(null, null, 1620914787, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        val service = Robolectric.setupService(BgDownloadService::class.java)
        // True means the job goes on in the background, so the loop below must wait for it.
        assertTrue(service.onStartJob(params))
        // At most 3000 rounds of idling plus 10 ms of sleep, about 30 s of real time; idling is
        // what delivers the broadcast.
        for (i in 0 until 3000) {
            if (done.isNotEmpty()) break
            looper.idle()
            Thread.sleep(10)
        }
        // Unregistered so that the next runJob's receiver is the only one that collects.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        assertTrue(shadowOf(service).isJobFinished)
        // single() fails if the job sent no completion broadcast or more than one.
        return done.single() to shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun installsPendingBundlesAndRetriesAfterAFailedDownload() {
        // The server fails the next request for guide.pdf, the file doc-1 downloads.
        server.failNext.add("guide.pdf")
        val (first, again) = runJob()
        assertEquals(2, first.getIntExtra("total", 0))
        assertEquals(1, first.getIntExtra("installed", 0))
        assertTrue(again)
        assertTrue(ContentHelper.hasInstallState("form-1", user))
        assertFalse(ContentHelper.hasInstallState("doc-1", user))

        val (second, againAfter) = runJob()
        // Only doc-1 is still pending, so the total drops to 1.
        assertEquals(1, second.getIntExtra("total", 0))
        assertEquals(1, second.getIntExtra("installed", 0))
        assertFalse(againAfter)
        assertTrue(ContentHelper.hasInstallState("doc-1", user))
        // The server records, per user, which bundles were reported complete.
        assertEquals(setOf("doc-1", "form-1"), server.completed[user])
    }
}
