package com.ralralio.cotg.store

import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.utility.http.onIo
import java.io.File
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** J17: the store browser syncs the catalog and shows it, narrowed by a search or a category. */
@RunWith(RobolectricTestRunner::class)
class DepotActivityTest {
    private lateinit var server: ContentServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        AndroidKeyStoreProvider.install()
        ContentHelper.DatabaseHelper.writableDatabase.apply { delete("InstallState", null, null); delete("BookItemV6", null, null) }
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
        ConnectionConfig.save(ConnectionConfig("cat@example.com", "secret3", "StoreA", server.url, false, null, 0))
    }

    @After
    fun stop() {
        server.stop()
        ContentHelper.DatabaseHelper.writableDatabase.apply { delete("InstallState", null, null); delete("BookItemV6", null, null) }
    }

    private fun titles(grid: RecyclerView): List<String> {
        grid.measure(0, 0); grid.layout(0, 0, 1000, 2000)
        return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.store_title).text.toString() }.sorted()
    }

    private fun waitFor(grid: RecyclerView, expected: List<String>) {
        repeat(300) {
            looper.idleFor(Duration.ofMillis(50))
            if (titles(grid) == expected) return
            Thread.sleep(10)
        }
        assertEquals(expected, titles(grid))
    }

    @Test
    fun syncsCatalogThenSearchAndCategoryNarrowIt() {
        Robolectric.buildActivity(DepotActivity::class.java).setup().use { controller ->
            val screen = controller.get()
            val grid = screen.findViewById<RecyclerView>(R.id.depot_grid)
            screen.onRefresh()
            waitFor(grid, listOf("Delivery guide", "Delivery report"))

            val search = screen.toolbar!!.menu.findItem(R.id.mitem_search).actionView as SearchView
            search.setQuery("report", true)
            waitFor(grid, listOf("Delivery report"))
            search.setQuery("", true)
            waitFor(grid, listOf("Delivery guide", "Delivery report"))

            screen.onCategorySelected("/3")
            waitFor(grid, listOf("Delivery guide"))
            assertEquals("Guides (1)", screen.toolbar!!.subtitle.toString())
        }
    }

    /** The pending downloads screen lists the bundles the server still has for this user. */
    @Test
    fun pendingDownloadsListsServerBundles() {
        onIo { RepoSync.syncRepository(ConnectionConfig.load()) }
        Robolectric.buildActivity(PendingDownloadActivity::class.java).setup().use { controller ->
            val screen = controller.get()
            val expected = listOf("Delivery guide", "Delivery report")
            var names = emptyList<String>()
            repeat(300) {
                looper.idleFor(Duration.ofMillis(50))
                val pending = screen.supportFragmentManager.findFragmentById(R.id.content_frame) as? PendingDownloadsFragment
                val list = (pending?.childFragmentManager?.findFragmentByTag("bundleList") as? BundleListFragment)?.listView
                names = list?.adapter?.let { a -> (0 until a.count).map { a.getView(it, null, list).findViewById<TextView>(R.id.title).text.toString() } }.orEmpty().sorted()
                if (names == expected) return@use
                Thread.sleep(10)
            }
            assertEquals(expected, names)
        }
    }
}
