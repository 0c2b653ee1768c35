package com.ralralio.cotg.store

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.JobIntentService
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.utility.http.onIo
import java.io.File
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** J18: a bundle's details from the store, its download with progress, a retry after a failure, then open. */
@RunWith(RobolectricTestRunner::class)
class BundleInfoViewDialogTest {
    private lateinit var server: ContentServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val user = "cat@example.com"

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        AndroidKeyStoreProvider.install()
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
        ConnectionConfig.save(ConnectionConfig(user, "secret3", "StoreA", server.url, false, null, 0))
        ContentHelper.DatabaseHelper.writableDatabase.delete("InstallState", null, null)
    }

    @After
    fun stop() = server.stop()

    /** The download the button asked for, as the job scheduler hands it to the library service. */
    private fun runQueuedDownload(intent: Intent) {
        val work = Intent("DownloadInstall.Library").putExtra("bookItem", intent.getParcelableExtra<android.os.Parcelable>("bookItem"))
            .putExtra("newOnly", false).putExtra("source", LogSource.USER_ACTION.value)
        val method = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        method.isAccessible = true
        method.invoke(Robolectric.setupService(LibraryService::class.java), work)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadFailsThenRetriesAndOpens() {
        onIo { RepoSync.syncRepository(ConnectionConfig.load()) }
        val item = ContentHelper.findBookItemByBundle("doc-1", user)!!
        val intent = Intent(app, BundleInfoViewDialog::class.java).putExtra("bookItem", item).putExtra("flags", 1)
        Robolectric.buildActivity(BundleInfoViewDialog::class.java, intent).setup().use { controller ->
            val screen = controller.get()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Delivery guide", screen.findViewById<TextView>(R.id.title_view).text.toString())
            // The details are read from the catalog in the background.
            val info = screen.findViewById<TextView>(R.id.info_view)
            for (i in 0 until 500) { if (info.text.isNotEmpty()) break; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
            assertTrue(info.text.toString(), info.text.startsWith("Type: PDF document"))
            val button = screen.findViewById<TextView>(R.id.button_download)
            val progress = screen.findViewById<ProgressBar>(R.id.download_progress)
            assertEquals("Download", button.text.toString())

            server.failNext.add("guide.pdf")
            button.performClick()
            assertEquals(View.VISIBLE, progress.visibility)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.button_cancel).visibility)
            runQueuedDownload(intent)
            assertEquals(View.VISIBLE, button.visibility)
            assertEquals("Retry", button.text.toString())

            button.performClick()
            runQueuedDownload(intent)
            assertEquals(100, progress.progress)
            assertEquals("Open", button.text.toString())
            assertTrue(ContentHelper.hasInstallState("doc-1", user))
            button.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val viewer = shadowOf(screen).nextStartedActivity
            assertEquals("com.ralralio.cotg.viewer.BookViewer", viewer.component!!.className)
        }
    }
}
