package com.ralralio.cotg

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start and shell: the manifest's entries reach the app's own components. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** J12: a boot broadcast is delivered to the boot receiver, which takes it without failing. */
    @Test
    fun bootBroadcastReachesBootReceiver() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        val receivers = app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name }
        assertTrue(receivers.toString(), BootCompletedReceiver::class.java.name in receivers)
        BootCompletedReceiver().onReceive(app, boot)
    }
}
