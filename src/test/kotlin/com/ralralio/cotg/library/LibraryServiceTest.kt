package com.ralralio.cotg.library

import android.content.ContentValues
import android.content.Intent
import android.provider.Settings
import androidx.core.app.JobIntentService
import app.util.ConnectionConfig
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.contentserver.ContentServer
import java.io.File

/** J16: the library service's actions, run as the job scheduler hands them over. */
@RunWith(RobolectricTestRunner::class)
class LibraryServiceTest {
    private lateinit var server: ContentServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val user = "ann@example.com"

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        AndroidKeyStoreProvider.install()
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
        ConnectionConfig.save(ConnectionConfig(user, "secret1", "StoreA", server.url, false, null, 0))
    }

    @After
    fun stop() = server.stop()

    private fun <S : JobIntentService> work(service: Class<S>, intent: Intent) {
        val method = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        method.isAccessible = true
        method.invoke(Robolectric.setupService(service), intent)
    }

    @Test
    fun installsThumbnailsThenCleansExpiredBooks() {
        val item = onIo { RepoSync.fetchRemoteInfo(Apollo(ConnectionConfig.load()), listOf("doc-1")).single() }
        work(LibraryService::class.java, Intent("DownloadInstall.Library").putExtra("bookItem", item)
            .putExtra("source", LogSource.USER_ACTION.value))
        assertTrue(ContentHelper.hasInstallState("doc-1", user))
        val installed = ContentHelper.findBookItemByBundle("doc-1", user)!!
        val dir = BookItem.bookDirectory("doc-1", installed.user)
        assertTrue(File(dir, "document.pdf").isFile)

        work(ThumbnailService::class.java, Intent("ThumbnailService.GENERATE_THUMBS")
            .putExtra("bundleid", "doc-1").putExtra("owner", installed.user))
        assertTrue(File(dir, "__thumb/page_00000.jpg").length() > 0)

        // the book expired a minute ago
        ContentHelper.updateRows("InstallState", ContentValues().apply { put("Expired", System.currentTimeMillis() / 1000 - 60) }, null, null)
        work(LibraryService::class.java, Intent("AutoClean.Library"))
        assertFalse(ContentHelper.hasInstallState("doc-1", user))
        assertFalse(dir.exists())

        // both actions are in the operation log
        var logged = emptyList<LogAction>()
        repeat(200) { if (logged.size < 2) { Thread.sleep(10); logged = OperationLogs.queryEntries(null, null, user, null, null).map { it.action } } }
        assertEquals(setOf(LogAction.DOWNLOAD, LogAction.DELETE), logged.toSet())
        OperationLogs.clear(user)
    }

    @Test
    fun freshCacheDropsResourcesUnusedForAMonth() {
        val db = HtmlResourceCache.ResourceCacheOpenHelper.INSTANCE.writableDatabase
        val now = System.currentTimeMillis() / 1000
        for ((url, lastUse) in listOf("http://h/old.css" to now - 31 * 86400L, "http://h/new.css" to now - 86400L)) {
            db.insert("ResourceCache", null, ContentValues().apply { put("ResourceURL", url); put("LastUse", lastUse) })
            HtmlResourceCache.cacheFileFor(url).apply { parentFile!!.mkdirs() }.writeText(url)
        }
        work(LibraryService::class.java, Intent("FreshCache.Library"))
        db.query("ResourceCache", arrayOf("ResourceURL"), null, null, null, null, null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("http://h/new.css", it.getString(0))
        }
        assertFalse(HtmlResourceCache.cacheFileFor("http://h/old.css").exists())
        assertTrue(HtmlResourceCache.cacheFileFor("http://h/new.css").exists())
    }
}
