/*
 * Tests the library service's install and cleanup actions against a local content server. Before
 * each test the fixture resets app state, starts the server and saves a profile that points at it.
 * That profile must exist before install runs, because install reads it back with
 * ConnectionConfig.load(). Each test enqueues service work and drains it with runQueuedWork, which
 * runs the queued intents synchronously. It then checks the book files, database rows and
 * operation log entries that the work left behind.
 */
package com.ralralio.cotg.library

import android.content.ContentValues
import android.content.Intent
import android.provider.Settings
import androidx.core.app.JobIntentService
import app.util.ConnectionConfig
import com.ralralio.cotg.freshAppState
import com.ralralio.cotg.logging.LogAction
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.cotg.store.HtmlResourceCache
import com.ralralio.utility.http.onIo
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.contentserver.ContentServer
import java.io.File

/** Starts the stand-in server and logs in; installs bundles from it as the store does. */
open class LibraryFixture {
    /**
     * Set in start and stopped in stop, so each test gets its own server.
     */
    protected lateinit var server: ContentServer
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val user = "ann@example.com"

    @Before
    fun start() {
        // Gives the device id setting a fixed value in Robolectric's settings store before the app
        // state is reset.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        AndroidKeyStoreProvider.install()
        freshAppState()
        // The first directory holds the content the server serves and the second is its working
        // directory under the app cache; start() returns the running server, so url is usable at
        // once.
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
        // Saved so that install and the service reach this server as the fixture's user.
        ConnectionConfig.save(ConnectionConfig(user, "secret1", "StoreA", server.url, false, null, 0))
    }

    @After
    fun stop() = server.stop()

    /**
     * If none of the ids is known remotely, the loop enqueues nothing and runQueuedWork returns
     * after its 3 s wait.
     */
    protected fun install(vararg bundleIds: String) {
        // onIo blocks until the remote lookup finishes, so the loop works on the full list.
        for (item in onIo { RepoSync.fetchRemoteInfo(Apollo(ConnectionConfig.load()), bundleIds.toList()) })
            LibraryService.startDownloadAndInstall(item, true, null)
        // Also runs the work that the install jobs queue in turn, such as thumbnail creation,
        // before the caller asserts.
        runQueuedWork()
    }
}

/** The library service's actions, run as the job scheduler hands them over. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueuedWork::class])
class LibraryServiceTest : LibraryFixture() {

    @Test
    fun installsThumbnailsThenCleansExpiredBooks() {
        install("doc-1", "form-1")
        val installed = ContentHelper.findBookItemByBundle("doc-1", user)!!
        // The directory is built from the user stored on the row, not from the fixture's field.
        val dir = BookItem.bookDirectory("doc-1", installed.user)
        assertTrue(File(dir, "document.pdf").isFile)
        // The marker file and a non-empty first page image show that thumbnails were made during
        // install.
        assertTrue(File(dir, ".ThumbDone").exists())
        assertTrue(File(dir, "__thumb/page_00000.jpg").length() > 0)

        // both expired a minute ago; the form waiting to be submitted stays
        ContentHelper.setInstallState("form-1", installed.user, 2, false, null, true)
        // With no selection every InstallState row is updated; Expired is in seconds, so with now
        // = 1,000,000 s both rows get 999,940.
        ContentHelper.updateRows("InstallState", ContentValues().apply { put("Expired", System.currentTimeMillis() / 1000 - 60) }, null, null)
        LibraryService.startAutoClean(LogSource.SCHEDULED)
        runQueuedWork()
        assertFalse(ContentHelper.hasInstallState("doc-1", user))
        assertFalse(dir.exists())
        assertTrue(BookItem.bookDirectory("form-1", installed.user).exists())

        // both actions are in the operation log
        var logged = emptyList<LogAction>()
        // Log writes happen in the background, so this polls up to 200 times at 10 ms until at
        // least 3 entries appear; comparing sets then collapses the repeated download actions.
        repeat(200) { if (logged.size < 3) { Thread.sleep(10); logged = OperationLogs.queryEntries(null, null, user, null, null).map { it.action } } }
        assertEquals(setOf(LogAction.DOWNLOAD, LogAction.DELETE), logged.toSet())
    }

    @Test
    fun freshCacheDropsResourcesUnusedForAMonth() {
        val db = HtmlResourceCache.ResourceCacheOpenHelper.INSTANCE.writableDatabase
        val now = System.currentTimeMillis() / 1000
        // With now = 3,000,000 s, old.css was last used at 321,600 (31 days back) and new.css at
        // 2,913,600 (1 day back).
        for ((url, lastUse) in listOf("http://h/old.css" to now - 31 * 86400L, "http://h/new.css" to now - 86400L)) {
            db.insert("ResourceCache", null, ContentValues().apply { put("ResourceURL", url); put("LastUse", lastUse) })
            // Each cached file holds its own URL, with its parent directories created first.
            HtmlResourceCache.cacheFileFor(url).apply { parentFile!!.mkdirs() }.writeText(url)
        }
        // The shadow scheduler records this intent, and runQueuedWork then runs it in the service.
        JobIntentService.enqueueWork(app, LibraryService::class.java, LibraryService.JOB_ID, Intent("FreshCache.Library"))
        runQueuedWork()
        db.query("ResourceCache", arrayOf("ResourceURL"), null, null, null, null, null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("http://h/new.css", it.getString(0))
        }
        assertFalse(HtmlResourceCache.cacheFileFor("http://h/old.css").exists())
        assertTrue(HtmlResourceCache.cacheFileFor("http://h/new.css").exists())
    }
}
