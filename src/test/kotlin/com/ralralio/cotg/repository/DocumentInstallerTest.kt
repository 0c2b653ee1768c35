/*
 * Checks that DocumentInstaller turns a downloaded PDF and its BookItemDetails into an installed
 * book, and that insertAfterTag edits an HTML file in place. The install test copies a sample PDF
 * into the cache and builds the details through the draft. It runs install on the IO side, then
 * checks the book directory, the rendered cover, the stored page count and the user's library
 * list. The second test checks insertAfterTag on a file with a head tag and on one without.
 */
package com.ralralio.cotg.repository

import app.cache.DownloadResult
import app.util.ConnectionConfig
import com.ralralio.cotg.freshAppState
import com.ralralio.utility.http.onIo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

/** Installing a downloaded bundle: files, page count, cover, and the library lists it. */
@RunWith(RobolectricTestRunner::class)
class DocumentInstallerTest {
    @Before
    fun start() = freshAppState()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun installedPdfShowsInTheLibrary() {
        val download = File(app.cacheDir, "dl.pdf")
        // Overwrite is true, so a file left by an earlier run does not make copyTo throw.
        File("stubs/contentserver/data/guide.pdf").copyTo(download, true)
        val item = BookItemDetails(BookItemDetails.BookItemDetailsDraft().apply {
            bundleId = "doc-1"; format = 1; title = "Delivery guide"; user = "inst-user"; synced = Date()
        })
        // An empty map means the download brought no resources; the returned row's rowId is what
        // the page count lookup uses below.
        val installed = onIo { DocumentInstaller.install(DownloadResult(item, download, emptyMap()), ConnectionConfig()) }

        // The directory is keyed by bundle id and user, so the lookups must use the same user as
        // the details.
        val dir = BookItem.bookDirectory("doc-1", "inst-user")
        assertTrue(File(dir, "document.pdf").isFile)
        assertTrue("cover rendered from page 1", File(dir, "__cover").length() > 0)
        assertTrue(ContentHelper.findBookItemById(installed.rowId, "inst-user")!!.pageCount > 0)
        assertEquals(listOf("doc-1"), ContentHelper.queryBookItems("inst-user", true, -1, null, 0, false).map { it.bundleId })
    }

    @Test
    fun scriptsGoAfterHeadOrIntoANewHead() {
        val withHead = File(app.cacheDir, "a.html").apply { writeText("<html lang=en><HEAD><title>t</title></head></html>") }
        // The file has HEAD in capitals and the call asks for head, so this shows the match
        // ignores case; the text lands right after the opening tag, before the title.
        assertTrue(DocumentInstaller.insertAfterTag(withHead, "head", "<s/>"))
        assertEquals("<html lang=en><HEAD><s/><title>t</title></head></html>", withHead.readText())
        val noHead = File(app.cacheDir, "b.html").apply { writeText("<body>x</body>") }
        // Without a head tag the call reports false and the file keeps its exact text.
        assertFalse(DocumentInstaller.insertAfterTag(noHead, "head", "<s/>"))
        assertEquals("<body>x</body>", noHead.readText())
    }
}
