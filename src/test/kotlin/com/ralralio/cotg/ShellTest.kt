package com.ralralio.cotg

import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start and shell: the manifest's entries reach the app's own components. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The Application follows the default network: sessions up and down, with the local broadcasts. */
    @Test
    fun applicationTracksNetworkSessions() {
        val cotg = app as Cotg
        val seen = ArrayList<String>()
        LocalBroadcastManager.getInstance(cotg).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { seen.add(intent.action!!) }
        }, IntentFilter().apply { addAction("On.NetworkStatus"); addAction("Off.NetworkStatus") })
        val network = cotg.connManager.activeNetwork!!
        val callbacks = shadowOf(cotg.connManager).networkCallbacks
        assertFalse(callbacks.isEmpty())
        callbacks.forEach { it.onAvailable(network) }
        assertTrue(cotg.hasActiveSessions())
        callbacks.forEach { it.onLost(network) }
        assertFalse(cotg.isOnline())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("On.NetworkStatus", "Off.NetworkStatus"), seen)
    }

    /** The Application schedules the background logout check at its start. */
    @Test
    fun applicationSchedulesAutoLogout() {
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertTrue(jobs.any { it.service.className == "com.ralralio.cotg.remote.AutoLogoutService" && it.isPeriodic })
    }

    /** A boot broadcast is delivered to the boot receiver, which takes it without failing. */
    @Test
    fun bootBroadcastReachesBootReceiver() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        val receivers = app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name }
        assertTrue(receivers.toString(), BootCompletedReceiver::class.java.name in receivers)
        BootCompletedReceiver().onReceive(app, boot)
    }
}
