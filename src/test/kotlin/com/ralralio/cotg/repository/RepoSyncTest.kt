/*
 * Runs RepoSync.syncRepository against a local ContentServer serving the sample data, and checks
 * the catalog rows, the category tree, each bundle's category string and the CatChanged.RepoSync
 * local broadcast. The single test is one sequence over a shared database, so its steps must stay
 * in order. The first sync fills the catalog. A second, unchanged sync returns false, and a
 * prompted sync fetches anyway and keeps an installed row's id. Withdrawing a bundle then unlists
 * it while its row remains.
 */
package com.ralralio.cotg.repository

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.ConnectionConfig
import com.ralralio.cotg.freshAppState
import com.ralralio.utility.http.onIo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** The store's catalog synced from the stand-in content server into the catalog tables. */
@RunWith(RobolectricTestRunner::class)
class RepoSyncTest {
    /**
     * Created anew in start for each test and stopped in stop.
     */
    private lateinit var server: ContentServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so server.url is read only after start has run.
     */
    private val profile get() = ConnectionConfig("cat@example.com", "secret3", "StoreA", server.url, false, null, 0)

    @Before
    fun start() {
        freshAppState()
        // Fixes the device's ANDROID_ID so every run sees the same value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        // Serves files from the data folder and keeps its own working files under the app cache.
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
    }

    @After
    fun stop() = server.stop()

    /**
     * The bundle ids of the user's catalog rows, in the order queryBookItems gives them with these
     * arguments.
     */
    private fun synced(user: String) = ContentHelper.queryBookItems(user, false, -1, null, 2, false).map { it.bundleId }

    @Test
    fun syncFillsCatalogSkipsUnchangedListAndUnlistsWithdrawnBundles() {
        val catChanges = ArrayList<Intent>()
        // Local broadcasts are delivered on the main looper, so the count is only read after
        // idling it.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { catChanges.add(intent) }
        }, IntentFilter("CatChanged.RepoSync"))

        assertTrue(onIo { RepoSync.syncRepository(profile) })
        assertEquals(listOf("doc-1", "form-1"), synced("cat@example.com"))
        val categories = ContentHelper.getCategories()
        // Each category's title holds its path and its note holds the name, so "/1/2" maps to
        // "Delivery".
        val paths = (0 until categories.size()).associate { categories.valueAt(it).title to categories.valueAt(it).note }
        assertEquals(mapOf("/1" to "Forms", "/1/2" to "Delivery", "/3" to "Guides"), paths)
        val form = ContentHelper.findBookItemByBundle("form-1", "cat@example.com")!!
        // A bundle's categories are stored as a string of paths, each one preceded by a semicolon.
        assertEquals(";/1/2", ContentHelper.findBookItemById(form.rowId, "cat@example.com")!!.categories)
        // Delivers the queued broadcast; the first sync sends exactly one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, catChanges.size)

        // Unchanged on the server: nothing fetched; a user's refresh fetches all the same.
        assertFalse(onIo { RepoSync.syncRepository(profile) })
        // An install on this device survives the sync: the row keeps its _id.
        val rowId = ContentHelper.findBookItemByBundle("doc-1", "cat@example.com")!!.rowId
        // Marks doc-1 installed on this device; Installed is stored in seconds, hence the division
        // by 1000.
        ContentHelper.DatabaseHelper.writableDatabase.insert("InstallState", null, ContentValues().apply {
            put("BookItemRef", rowId); put("User", "cat@example.com"); put("Installed", System.currentTimeMillis() / 1000)
        })
        assertTrue(onIo { RepoSync.syncRepository(profile, prompt = true) })
        val doc = ContentHelper.findBookItemByBundle("doc-1", "cat@example.com")!!
        assertEquals(rowId, doc.rowId)
        assertNotNull(doc.installed)
        shadowOf(Looper.getMainLooper()).idle()
        // Still 1: the prompted sync sent no catalog change broadcast.
        assertEquals(1, catChanges.size)

        // A withdrawn bundle is no longer in the store, but stays on the device that has it.
        server.withdraw("doc-1")
        assertTrue(onIo { RepoSync.syncRepository(profile) })
        assertEquals(listOf("form-1"), synced("cat@example.com"))
        // The withdrawn bundle's row is kept, but its synced date is cleared.
        assertNull(ContentHelper.findBookItemByBundle("doc-1", "cat@example.com")!!.synced)
        shadowOf(Looper.getMainLooper()).idle()
        // The withdrawal counts as a catalog change, so a second broadcast arrives.
        assertEquals(2, catChanges.size)
    }
}
