/*
 * Runs the "FileTransfer" plugin's download, abort and upload actions against a local content
 * server. Each action is queued with exec under a transfer id. Progress arrives as results sent
 * with keepCallback, and finalOf waits for the closing one: an entry, a response object or an
 * error object with a code. The plugin shares the page's fileUtils and resourceApi, so download
 * targets are reported as entries of the app's filesystems.
 */
package com.ralralio.cordova.filetransfer

import android.net.Uri
import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import com.ralralio.cotg.ServerFixture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.contentserver.ContentServer
import java.io.File
import java.time.Duration

/** Downloads from and uploads to the stand-in content server, as the page asks the "FileTransfer" plugin. */
@RunWith(RobolectricTestRunner::class)
class FileTransferTest {
    private val page = BridgePage()
    /**
     * The server answers files/… from its data directory and writes received forms under
     * outDir/forms, and the assertions rely on both.
     */
    private val server = ServerFixture().server
    private val transfer = page.plugin("FileTransfer") {
        FileTransfer(it, page.pluginManager.fileUtils, page.pluginManager.resourceApi)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun downloadsAFileIntoTheFilesystem() {
        // a device's uptime is past the first progress interval
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val source = File("stubs/contentserver/data/report.html")
        val target = File(page.activity.filesDir, "in/report.html")
        // The id "d1" passed here is the name that abort would use for this transfer.
        val id = page.exec(transfer, "download", server.url + "files/report.html", Uri.fromFile(target).toString(), false, "d1", null)
        // The fullPath "/in/report.html" shows that the file URL was mapped into the persistent
        // filesystem, with the "in" directory under filesDir made as needed.
        val entry = page.finalOf(id).message as JSONObject
        assertEquals("/in/report.html", entry.getString("fullPath"))
        assertTrue(target.readBytes().contentEquals(source.readBytes()))
        // resultOf here yields a progress event sent with keepCallback, whose total equals the
        // source file's length.
        val progress = page.resultOf(id)
        assertTrue(progress.keepCallback)
        assertEquals(source.length(), (progress.message as JSONObject).getLong("total"))

        // a large file, aborted while it comes: the transfer ends with the abort error and leaves no file
        val bigData = File(page.activity.cacheDir, "big").apply { source.parentFile.copyRecursively(this) }
        // 64 shl 20 is 64 MiB of zeros, which is 67,108,864 bytes.
        bigData.resolve("report.html").writeBytes(ByteArray(64 shl 20))
        // This second server works over the copied data directory, so the big file is served under
        // the same files/ path.
        val big = ContentServer(bigData, File(page.activity.cacheDir, "bigOut")).start()
        val running = page.exec(transfer, "download", big.url + "files/report.html", Uri.fromFile(target).toString() + "3", false, "d3", null)
        // A progress result has already arrived, so the transfer is running when abort is called.
        assertTrue(page.resultOf(running).keepCallback)
        // abort names the transfer by the id "d3" that was given to download.
        page.call(transfer, "abort", "d3")
        val aborted = page.finalOf(running)
        big.stop()
        assertEquals(PluginResult.Status.ERROR.ordinal, aborted.status)
        assertEquals(4, (aborted.message as JSONObject).getInt("code"))
        // The target with the "3" suffix must not exist afterwards: no partial file is left.
        assertFalse(File(target.path + "3").exists())

        val missing = page.exec(transfer, "download", server.url + "files/none.html", Uri.fromFile(target).toString() + "2", false, "d2", null)
        val error = page.finalOf(missing)
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal, error.status)
        // A file the server does not have ends with IO_EXCEPTION and code 1.
        assertEquals(1, (error.message as JSONObject).getInt("code"))
    }

    @Test
    fun uploadsAFileAsAFormPart() {
        val source = File(page.activity.filesDir, "note.txt").apply { writeText("a note") }
        // The arguments are the file URL, the server URL, the form field name "file", the file
        // name, the MIME type, extra form parameters, two booleans, null, the id "u1" and the HTTP
        // method.
        val id = page.exec(transfer, "upload", Uri.fromFile(source).toString(), server.url + "submit", "file", "note.txt",
            "text/plain", JSONObject().put("who", "me"), false, false, null, "u1", "POST")
        val answer = page.finalOf(id).message as JSONObject
        assertEquals(200, answer.getInt("responseCode"))
        assertEquals("OK", answer.getString("response"))
        val sent = File(server.outDir, "forms").listFiles()!!.single().readText()
        // The "who" parameter must appear as its own CRLF-separated part, next to the file part
        // that carries its name and content.
        assertTrue(sent, sent.contains("name=\"who\"\r\n\r\nme\r\n") && sent.contains("filename=\"note.txt\"") && sent.contains("a note"))

        // the method the page asks for is the one sent: the server takes form parts by POST alone
        val put = page.exec(transfer, "upload", Uri.fromFile(source).toString(), server.url + "submit", "file", "note.txt",
            "text/plain", null, false, false, null, "u3", "PUT")
        // The server refuses PUT with 405, and the plugin reports it in http_status.
        assertEquals(405, (page.finalOf(put).message as JSONObject).getInt("http_status"))

        val refused = page.exec(transfer, "upload", Uri.fromFile(source).toString(), "ftp://127.0.0.1/x", "file", "note.txt",
            "text/plain", null, false, false, null, "u2", "POST")
        // An ftp URL is refused with code 2.
        assertEquals(2, (page.finalOf(refused).message as JSONObject).getInt("code"))
    }
}
