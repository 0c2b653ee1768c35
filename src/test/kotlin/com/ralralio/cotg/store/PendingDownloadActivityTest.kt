package com.ralralio.cotg.store

import android.widget.TextView
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.library.QueuedWork
import com.ralralio.cotg.library.runQueuedWork
import com.ralralio.cotg.repository.ContentHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J20: the pending downloads screen lists the bundles the server still has for the user, downloads them all, then closes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueuedWork::class])
class PendingDownloadActivityTest : StoreFixture() {
    @Test
    fun listsServerBundlesThenDownloadsAll() {
        // The catalog was never synced: the rows hold the server's info on each bundle.
        Robolectric.buildActivity(PendingDownloadActivity::class.java).setup().use { controller ->
            val screen = controller.get()
            waitFor(listOf("Delivery guide", "Delivery report")) {
                val pending = screen.supportFragmentManager.findFragmentById(R.id.content_frame) as? PendingDownloadsFragment
                val list = (pending?.childFragmentManager?.findFragmentByTag("bundleList") as? BundleListFragment)?.listView
                list?.adapter?.let { a -> (0 until a.count).map { a.getView(it, null, list).findViewById<TextView>(R.id.title).text.toString() } }
                    .orEmpty().sorted()
            }
            shadowOf(screen).clickMenuItem(R.id.mitem_download_all)
            runQueuedWork()
            assertTrue(ContentHelper.hasInstallState("doc-1", user))
            assertTrue(ContentHelper.hasInstallState("form-1", user))
            assertEquals(setOf("doc-1", "form-1"), server.completed[user])
            waitFor(true) { screen.isFinishing }
        }
    }
}
