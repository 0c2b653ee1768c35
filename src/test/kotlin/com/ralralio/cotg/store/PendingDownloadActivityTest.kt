/*
 * Drives PendingDownloadActivity, which lists what the app's downloadChecker holds as pending for
 * cat. openPending runs a manual check on MainScope, waits for two pending bundles, opens the
 * screen and waits for its rows. The list and title helpers reach the BundleListFragment inside
 * the PendingDownloadsFragment. Because of the QueuedWork shadow, downloads run only when
 * runQueuedWork is called.
 */
package com.ralralio.cotg.store

import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.QueuedWork
import com.ralralio.cotg.library.runQueuedWork
import com.ralralio.cotg.repository.ContentHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The pending downloads screen lists the bundles the server still has for the user, downloads one the user
 * picks (the other row stays), then the rest, then closes. The catalog was never synced: the rows hold the
 * server's info on each bundle, all with rowId 0.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueuedWork::class])
class PendingDownloadActivityTest : StoreFixture() {
    /**
     * Read from the application instance on each use.
     */
    private val checker get() = Cotg.getInstance().downloadChecker

    /** Opens the screen as the drawer offers it, once the checker holds the pending downloads, and waits for its rows. */
    private fun openPending(test: (PendingDownloadActivity, PendingDownloadsFragment) -> Unit) {
        // MainScope runs on the main looper, so the check advances only while waitFor idles it.
        MainScope().launch { checker.checkPendingDownloadsManualMode(ConnectionConfig.load()) }
        waitFor(2) { checker.pendingDownloads.size }
        Robolectric.buildActivity(PendingDownloadActivity::class.java).setup().use { controller ->
            val screen = controller.get()
            waitFor(listOf("Delivery guide", "Delivery report")) { titles(screen).sorted() }
            test(screen, screen.supportFragmentManager.findFragmentById(R.id.content_frame) as PendingDownloadsFragment)
        }
    }

    /**
     * Gives null until the list fragment exists and has a view, so titles returns an empty list
     * while the screen loads and waitFor keeps trying.
     */
    private fun list(screen: PendingDownloadActivity) = ((screen.supportFragmentManager.findFragmentById(R.id.content_frame)
        as? PendingDownloadsFragment)?.childFragmentManager?.findFragmentByTag("bundleList") as? BundleListFragment)
        ?.takeIf { it.view != null }?.listView

    /**
     * Each row is built through getView with no recycled view, so no layout pass is needed.
     */
    private fun titles(screen: PendingDownloadActivity) = list(screen)?.let { list -> (0 until list.adapter.count)
        .map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title).text.toString() } }.orEmpty()

    private fun pick(list: ListView?, title: String) {
        // first() throws if no row has the title; the click goes to that row's position.
        shadowOf(list).performItemClick((0 until list!!.adapter.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title).text == title })
        looper.idle()
    }

    @Test
    fun listsServerBundlesThenDownloadsOneThenAll() = openPending { screen, pending ->
        // The guide is picked, then downloaded from its details.
        pick(list(screen), "Delivery guide")
        (pending.childFragmentManager.findFragmentById(R.id.left_pane) as DepotItemInfoFragment)
            .requireView().findViewById<View>(R.id.button_download).performClick()
        // Runs the held download of the guide only.
        runQueuedWork()
        assertTrue(ContentHelper.hasInstallState("doc-1", user))
        assertFalse(ContentHelper.hasInstallState("form-1", user))
        // The installed bundle's row leaves the list, and the checker's pending list drops it too.
        waitFor(listOf("Delivery report")) { titles(screen) }
        assertEquals(listOf("form-1"), checker.pendingDownloads.map { it.bundleId })
        // One bundle is still pending, so the screen stays open.
        assertFalse(screen.isFinishing)

        shadowOf(screen).clickMenuItem(R.id.mitem_download_all)
        runQueuedWork()
        assertTrue(ContentHelper.hasInstallState("form-1", user))
        assertEquals(setOf("doc-1", "form-1"), server.completed[user])
        // With nothing left pending, the screen finishes itself.
        waitFor(true) { screen.isFinishing }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun twoPanesShowEachPickedBundle() = openPending { screen, pending ->
        assertTrue((pending.childFragmentManager.findFragmentByTag("bundleList") as BundleListFragment).selectionVisible)
        for (title in listOf("Delivery report", "Delivery guide")) {
            pick(list(screen), title)
            // The right pane shows the details of each bundle as it is picked.
            val details = pending.childFragmentManager.findFragmentById(R.id.right_pane) as DepotItemInfoFragment
            assertEquals(title, details.requireView().findViewById<TextView>(R.id.title_view).text.toString())
        }
    }
}
