/*
 * Checks DocumentDownloader against a local ContentServer: fetchRemoteInfo gets a bundle's
 * details, then download fetches it with a progress callback. download wraps the call in
 * runCatching so tests can read either the result or the error. The tests compare the downloaded
 * bytes and details with the source, cancel through the callback, and fetch a form three times to
 * check how its prefetched image is cached and revalidated.
 */
package com.ralralio.cotg.store

import android.provider.Settings
import androidx.core.app.NotificationCompat
import app.util.ConnectionConfig
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.repository.BookItemDetails
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.utility.http.onIo
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.contentserver.ContentServer

/** A bundle's remote info, then its download from the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
class DocumentDownloaderTest {
    private lateinit var server: ContentServer
    private val data = File("stubs/contentserver/data")
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        server = ContentServer(data, File(app.cacheDir, "server")).start()
        // progress is reported at most every 500 ms of uptime
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    @After
    fun stop() = server.stop()

    /**
     * The callback gets the bundle id and a percentage; returning false asks the download to stop.
     */
    private fun download(bundleId: String = "doc-1", progress: (String, Int) -> Boolean) = onIo {
        val profile = ConnectionConfig("ann@example.com", "secret1", "StoreA", server.url, false, null, 0)
        // single() requires the server to return details for exactly one bundle.
        val item = RepoSync.fetchRemoteInfo(Apollo(profile), listOf(bundleId)).single()
        runCatching {
            DocumentDownloader.download(7, NotificationCompat.Builder(app, "nc_download_status"), item, profile, progress)
        }
    }

    @Test
    fun downloadsTheBundleWithItsInfo() {
        val seen = mutableListOf<Int>()
        // Every progress call must name doc-1; returning true lets the download go on.
        val result = download { id, percent -> assertEquals("doc-1", id); seen += percent; true }.getOrThrow()!!
        assertArrayEquals(data.resolve("guide.pdf").readBytes(), result.outputFile.readBytes())
        assertTrue(seen.isNotEmpty())
        val book: BookItemDetails = result.bookItem
        assertEquals("Delivery guide", book.title)
        assertEquals(1, book.format)
        assertEquals(";/3", book.categories)
        // A PDF brings no extra resources.
        assertTrue(result.resources.isEmpty())
    }

    @Test
    fun listenerRefusalCancelsTheDownload() {
        val error = download { _, _ -> false }.exceptionOrNull()
        assertTrue(error.toString(), error?.message.orEmpty().contains("User cancelled"))
    }

    @Test
    fun formResourceIsCachedAndRevalidatedWithItsEntityTag() {
        // The form prefetches its cover from the server, whose port must be known beforehand.
        server.stop()
        // The system picks a free port, and the socket is closed so the server can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // A copy, so editing report.html leaves the shared sample data untouched.
        val dir = File(app.cacheDir, "data").also { data.copyRecursively(it) }
        dir.resolve("report.html").writeText(data.resolve("report.html").readText()
            .replace("<head>", "<head><meta name=\"cotgprefetch\" content=\"http://127.0.0.1:$port/files/report.png\">"))
        server = ContentServer(dir, File(app.cacheDir, "server"), port).start()
        // The HTML is fetched in full each time; the image is sent once, then answered 304, so the
        // later copies come from the cache and still match the source bytes.
        repeat(3) {
            val resource = download("form-1") { _, _ -> true }.getOrThrow()!!.resources.values.single()
            assertArrayEquals(data.resolve("report.png").readBytes(), resource.readBytes())
        }
        // Each entry is the status and path of one file request, in the order the server answered
        // them.
        assertEquals(listOf("200 /files/report.html", "200 /files/report.png", "200 /files/report.html", "304 /files/report.png",
            "200 /files/report.html", "304 /files/report.png"),
            server.fileAnswers)
    }
}
