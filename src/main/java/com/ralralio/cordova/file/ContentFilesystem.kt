/*
 * Turns each FileSystemUrl back into its content: URI and answers entry, metadata and read
 * requests through the resource API and the content resolver. Every change request throws
 * NoModificationAllowedException. localPathForUrl returns null, and Filesystem.copyTo takes that
 * as the sign to copy bytes through readFile.
 */
package com.ralralio.cordova.file

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import cordova.webview.CordovaResourceApi
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * The read-only "content" filesystem: content: URIs, read through the resource API.
 */
class ContentFilesystem(private val context: Context, private val resourceApi: CordovaResourceApi) :
    Filesystem("content", "/", false) {

    private fun contentUri(url: FileSystemUrl): Uri = Uri.parse("content:/" + url.path)

    override fun localPathForUrl(url: FileSystemUrl): String? = null

    override fun getEntryInfo(url: FileSystemUrl): JSONObject {
        val uri = contentUri(url)
        // Every content entry is reported as a file, named by its display name rather than by its
        // last path segment.
        return makeEntry(url.path, false, null).put("name", displayName(uri)).put("nativeURL", uri.toString())
    }

    override fun getFileMetadata(url: FileSystemUrl, withFullInfo: Boolean): JSONObject {
        val uri = contentUri(url)
        // An open failure becomes FileNotFoundException, so it is reported as a missing file.
        val response = try { resourceApi.openResource(uri) } catch (e: IOException) { throw FileNotFoundException(url.path) }
        response.use {
            // No modification time is read, so lastModifiedDate is always 0.
            val metadata = JSONObject().put("size", it.length).put("lastModifiedDate", 0)
            if (withFullInfo) metadata.put("name", displayName(uri)).put("fullPath", url.path).put("type", it.mimeType)
            return metadata
        }
    }

    override fun readFile(url: FileSystemUrl, start: Int, end: Int, callback: (InputStream, String) -> Unit) {
        resourceApi.openResource(contentUri(url)).use { response ->
            val stream = response.stream ?: throw FileNotFoundException(url.path)
            stream.skip(start.toLong())
            // end is exclusive: start 10 and end 20 make a 10-byte buffer. If the stream ends
            // early, the loop stops and copyOf keeps only the bytes read. An end below start gives
            // an empty buffer.
            val bytes = if (end < 0) stream.readBytes() else ByteArray(maxOf(0, end - start)).let { buffer ->
                var read = 0
                while (read < buffer.size) {
                    val n = stream.read(buffer, read, buffer.size - read)
                    if (n < 0) break
                    read += n
                }
                buffer.copyOf(read)
            }
            // The bytes are held in memory, so the callback's stream stays usable after the
            // resource is closed.
            callback(bytes.inputStream(), response.mimeType)
        }
    }

    private fun displayName(uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // If the query gives no name, the URI's last segment is used, then an empty string.
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: ""

    override fun readEntries(url: FileSystemUrl): JSONArray = throw TypeMismatchException("Not a directory")
    /**
     * There is no parent to report, so the entry itself is returned.
     */
    override fun getParent(url: FileSystemUrl): JSONObject = getEntryInfo(url)
    override fun getEntry(url: FileSystemUrl, path: String, options: JSONObject?, isDir: Boolean): JSONObject =
        throw NoModificationAllowedException("The content filesystem is read-only")
    override fun removeFile(url: FileSystemUrl): Boolean = throw NoModificationAllowedException("Cannot remove content url")
    override fun removeRecursively(url: FileSystemUrl): Boolean = throw NoModificationAllowedException("Cannot remove content url")
    override fun write(url: FileSystemUrl, data: String, offset: Long, isBinary: Boolean): Long =
        throw NoModificationAllowedException("Couldn't write to file given its content URI")
    override fun truncate(url: FileSystemUrl, size: Long): Long =
        throw NoModificationAllowedException("Couldn't truncate file given its content URI")
    override fun copyTo(destUrl: FileSystemUrl, newName: String, srcFs: Filesystem, srcUrl: FileSystemUrl, isMove: Boolean): JSONObject =
        throw NoModificationAllowedException("The content filesystem is read-only")
}
