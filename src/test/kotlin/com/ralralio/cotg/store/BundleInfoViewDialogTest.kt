/*
 * Checks BundleInfoViewDialog on doc-1 after the catalog has been synced with the saved profile.
 * showGuide opens the dialog with the book item as an extra and waits until its info text has
 * loaded, then hands the screen to the test and closes it. The QueuedWork shadow holds background
 * work until runQueuedWork runs it, so the state of the progress bar and the buttons can be
 * checked between a click and its result. One test fails a download, retries it and opens the
 * book; the other clears the stored store expiry and expects the dialog to fetch, show and save it
 * again.
 */
package com.ralralio.cotg.store

import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.library.QueuedWork
import com.ralralio.cotg.library.runQueuedWork
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.utility.http.onIo
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A bundle's details from the store, its download with progress, a retry after a failure, then open; its time in the store asked again. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueuedWork::class])
class BundleInfoViewDialogTest : StoreFixture() {
    @Before
    fun sync() {
        onIo { RepoSync.syncRepository(ConnectionConfig.load()) }
    }

    /** Shows doc-1 as the store's grid opens it, once its details are read from the catalog in the background. */
    private fun showGuide(block: (BundleInfoViewDialog) -> Unit) {
        val intent = Intent(app, BundleInfoViewDialog::class.java)
            .putExtra("bookItem", ContentHelper.findBookItemByBundle("doc-1", user)!!).putExtra("flags", 1)
        // use closes the controller once block returns, so the activity is torn down after each
        // check.
        Robolectric.buildActivity(BundleInfoViewDialog::class.java, intent).setup().use { controller ->
            val screen = controller.get()
            // The info text appears only once the details have been read in the background, so
            // checks on the screen wait for it.
            waitFor(true) { screen.findViewById<TextView>(R.id.info_view).text.startsWith("Type: PDF document") }
            block(screen)
        }
    }

    @Test
    fun downloadFailsThenRetriesAndOpens() = showGuide { screen ->
        assertEquals("Delivery guide", screen.findViewById<TextView>(R.id.title_view).text.toString())
        val button = screen.findViewById<TextView>(R.id.button_download)
        val progress = screen.findViewById<ProgressBar>(R.id.download_progress)
        assertEquals("Download", button.text.toString())

        server.failNext.add("guide.pdf")
        button.performClick()
        // Right after the click, before the held work runs, the progress bar and cancel button are
        // already shown.
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.button_cancel).visibility)
        // Runs the held download, which fails on guide.pdf and leaves the button offering Retry.
        runQueuedWork()
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("Retry", button.text.toString())

        button.performClick()
        runQueuedWork()
        // A finished download leaves the bar at 100 and the button turns to Open.
        assertEquals(100, progress.progress)
        assertEquals("Open", button.text.toString())
        assertTrue(ContentHelper.hasInstallState("doc-1", user))
        button.performClick()
        // Lets the click start the viewer activity before it is looked up.
        looper.idle()
        assertEquals("com.ralralio.cotg.viewer.BookViewer", shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun storeExpiryAskedAgainIsShownAndKept() {
        // the publisher set the bundle's end in the store after the last sync
        val rowId = ContentHelper.findBookItemByBundle("doc-1", user)!!.rowId
        // With RepoExpire cleared, the dialog has no stored end date and must ask the store for
        // it.
        ContentHelper.updateBookItemValues(rowId, ContentValues().apply { putNull("RepoExpire") })
        val expiry = Date.from(Instant.parse("2040-06-30T00:00:00Z"))
        // Built from the same string resource and the default date-time format the screen uses, so
        // it matches whatever the locale is.
        val line = app.getString(R.string.doc_depot_expire, DateFormat.getDateTimeInstance().format(expiry))
        showGuide { screen -> waitFor(true) { screen.findViewById<TextView>(R.id.info_view).text.contains(line) } }
        // The fetched expiry must also be written back to the row; Date equality compares
        // milliseconds.
        waitFor(expiry) { ContentHelper.findBookItemById(rowId, user)?.repoExpire }
    }
}
