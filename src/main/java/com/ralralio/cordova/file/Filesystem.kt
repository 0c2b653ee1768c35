/*
 * Maps URL paths to files below root and back. localPathForUrl and fileFor turn a URL into a file
 * and refuse any that resolves outside the root. pathOf and makeEntry turn a file into the JSON
 * entry the page sees. Operations report problems by throwing the file plugin's exceptions. copyTo
 * takes a source from any filesystem and reads through that filesystem when the source has no
 * local path.
 */
package com.ralralio.cordova.file

import android.net.Uri
import android.util.Base64
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Locale

/**
 * A file-plugin filesystem on a directory of the device: its URLs are
 * cdvfile://localhost/<name>/<path below rootPath>. needsPermission marks a root on external storage.
 */
open class Filesystem(val name: String, rootPath: String, val needsPermission: Boolean) {
    val root = File(rootPath)

    fun urlFor(path: String): FileSystemUrl =
        FileSystemUrl(Uri.Builder().scheme("cdvfile").authority("localhost").path("/$name" + path).build())

    /**
     * A directory's trailing slash is dropped, and an empty result becomes /. With root / and path
     * /, the joined path trims to an empty string and comes back as /.
     */
    open fun localPathForUrl(url: FileSystemUrl): String? =
        File(root, url.path).takeIf { isInRoot(it) }?.path?.trimEnd('/')?.ifEmpty { "/" }

    /**
     * A URL that resolves outside the root is refused with EncodingException before any file is
     * touched.
     */
    private fun fileFor(url: FileSystemUrl) =
        File(localPathForUrl(url) ?: throw EncodingException("Path outside the filesystem"))

    private fun isInRoot(file: File): Boolean {
        val rootPath = root.canonicalPath
        val path = file.canonicalPath
        // Canonical paths resolve .. and symbolic links. The added slash stops a sibling such as
        // /data/files2 from passing as inside the root /data/files.
        return path == rootPath || path.startsWith(rootPath.trimEnd('/') + "/")
    }

    /** The path of a file below the root, with a leading slash and a trailing one for a directory. */
    private fun pathOf(file: File): String? {
        val rootPath = root.absolutePath.trimEnd('/')
        val filePath = file.absolutePath
        // Unlike isInRoot, this compares absolute paths only, so .. segments and links are not
        // resolved here.
        if (filePath != rootPath && !filePath.startsWith("$rootPath/")) return null
        val path = filePath.substring(rootPath.length).ifEmpty { "/" }
        // Example with root /data/files: /data/files/a/b gives /a/b, or /a/b/ if b is a directory,
        // and the root itself gives /.
        return if (file.isDirectory && !path.endsWith("/")) "$path/" else path
    }

    fun resolveNativeUrl(fullPath: String): FileSystemUrl? = pathOf(File(fullPath))?.let { urlFor(it) }

    fun makeEntryForFile(file: File): JSONObject? = pathOf(file)?.let { makeEntry(it, file.isDirectory, file.absolutePath) }

    protected fun makeEntry(path: String, isDir: Boolean, nativePath: String?): JSONObject {
        // Only a trailing slash is trimmed, so the root / keeps its path and gets an empty name.
        val trimmed = if (path.length > 1) path.trimEnd('/') else path
        // The filesystem field is 0 for temporary and 1 for any other name. A directory's fullPath
        // and nativeURL get a trailing slash.
        return JSONObject()
            .put("isFile", !isDir)
            .put("isDirectory", isDir)
            .put("name", trimmed.substringAfterLast('/'))
            .put("fullPath", if (isDir && !trimmed.endsWith("/")) "$trimmed/" else trimmed)
            .put("filesystemName", name)
            .put("filesystem", if (name == "temporary") 0 else 1)
            .put("nativeURL", nativePath?.let { Uri.fromFile(File(it)).toString() + if (isDir) "/" else "" })
    }

    @Throws(IOException::class)
    open fun getEntryInfo(url: FileSystemUrl): JSONObject {
        val file = fileFor(url)
        if (!file.exists()) throw FileNotFoundException(url.path)
        return makeEntryForFile(file)!!
    }

    @Throws(IOException::class)
    open fun getFileMetadata(url: FileSystemUrl, withFullInfo: Boolean): JSONObject {
        val file = fileFor(url)
        if (!file.exists()) throw FileNotFoundException(url.path)
        // A directory reports size 0.
        val metadata = JSONObject()
            .put("size", if (file.isDirectory) 0 else file.length())
            .put("lastModifiedDate", file.lastModified())
        if (withFullInfo) {
            metadata.put("name", file.name).put("fullPath", pathOf(file)).put("type", mimeType(file.name))
        }
        return metadata
    }

    @Throws(IOException::class)
    open fun readEntries(url: FileSystemUrl): JSONArray {
        val dir = fileFor(url)
        if (!dir.exists()) throw FileNotFoundException(url.path)
        if (!dir.isDirectory) throw TypeMismatchException("Not a directory: ${url.path}")
        val entries = JSONArray()
        // listFiles gives null on an I/O error, which leaves the array empty.
        dir.listFiles()?.sortedBy { it.name }?.forEach { entries.put(makeEntryForFile(it)) }
        return entries
    }

    @Throws(IOException::class)
    open fun getParent(url: FileSystemUrl): JSONObject {
        val file = fileFor(url)
        // The root is its own parent
        val parent = if (file.absoluteFile == root.absoluteFile) file else file.parentFile!!
        return makeEntryForFile(parent)!!
    }

    /**
     * Gets or creates the entry at path, relative to the directory url or, with a leading slash, to
     * the root. options: {create, exclusive}.
     */
    @Throws(Exception::class)
    open fun getEntry(url: FileSystemUrl, path: String, options: JSONObject?, isDir: Boolean): JSONObject {
        if (path.contains(':')) throw EncodingException("This path has an invalid \":\" in it.")
        val create = options?.optBoolean("create") ?: false
        val exclusive = options?.optBoolean("exclusive") ?: false
        // A leading slash resolves against the root and ignores url. Otherwise path is joined to
        // url's file.
        val file = if (path.startsWith("/")) File(root, path) else File(fileFor(url), path)
        // This is checked after joining, so a relative path with .. cannot leave the root.
        if (!isInRoot(file)) throw EncodingException("Path outside the filesystem")
        if (create) {
            if (exclusive && file.exists()) throw FileExistsException("create/exclusive fails")
            if (!file.exists()) {
                // mkdir makes one level only, so the parent must already exist. A failed create
                // leaves the file missing and throws FileExistsException.
                if (isDir) file.mkdir() else file.createNewFile()
                if (!file.exists()) throw FileExistsException("create fails")
            }
        } else if (!file.exists()) {
            throw FileNotFoundException("path does not exist")
        }
        // These checks also apply to an existing entry, so asking for a file where a directory
        // exists throws TypeMismatchException even with create.
        if (isDir && !file.isDirectory) throw TypeMismatchException("path doesn't exist or is file")
        if (!isDir && file.isDirectory) throw TypeMismatchException("path doesn't exist or is directory")
        return makeEntryForFile(file)!!
    }

    @Throws(IOException::class)
    open fun removeFile(url: FileSystemUrl): Boolean {
        val file = fileFor(url)
        // A missing file is not an error here: delete just returns false.
        if (file.isDirectory && file.list()?.isNotEmpty() == true) {
            throw InvalidModificationException("You can't delete a directory that is not empty.")
        }
        return file.delete()
    }

    @Throws(IOException::class)
    open fun removeRecursively(url: FileSystemUrl): Boolean {
        val file = fileFor(url)
        if (!file.exists()) throw FileNotFoundException(url.path)
        return file.deleteRecursively()
    }

    /** Writes data at offset, cutting the file there first; binary data comes base64-encoded. */
    @Throws(IOException::class)
    open fun write(url: FileSystemUrl, data: String, offset: Long, isBinary: Boolean): Long {
        val file = fileFor(url)
        if (file.isDirectory) throw InvalidModificationException("Can't write to a directory")
        val bytes = if (isBinary) Base64.decode(data, Base64.DEFAULT) else data.toByteArray()
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(offset)
            raf.seek(offset)
            raf.write(bytes)
        }
        return bytes.size.toLong()
    }

    @Throws(IOException::class)
    open fun truncate(url: FileSystemUrl, size: Long): Long {
        val file = fileFor(url)
        if (!file.exists()) throw FileNotFoundException(url.path)
        RandomAccessFile(file, "rw").use { raf ->
            if (raf.length() > size) raf.setLength(size)
            return raf.length()
        }
    }

    /** Hands the bytes start..end of the file (end < 0: to its end) with its mime type to callback. */
    @Throws(IOException::class)
    open fun readFile(url: FileSystemUrl, start: Int, end: Int, callback: (InputStream, String) -> Unit) {
        val file = fileFor(url)
        if (!file.isFile) throw FileNotFoundException(url.path)
        val length = file.length()
        // Example: length 100, start 10 and end 200 give last 100 and a 90-byte limit. A start
        // past last gives limit 0 and an empty stream.
        val last = if (end < 0 || end > length) length else end.toLong()
        FileInputStream(file).use { stream ->
            stream.skip(start.toLong())
            // The file closes when callback returns, so callback must read the stream before it
            // returns.
            callback(LimitedStream(stream, (last - start).coerceAtLeast(0)), mimeType(file.name))
        }
    }

    /**
     * Copies or moves the source entry into the directory destUrl, under newName or its own name.
     */
    @Throws(IOException::class)
    open fun copyTo(destUrl: FileSystemUrl, newName: String, srcFs: Filesystem, srcUrl: FileSystemUrl, isMove: Boolean): JSONObject {
        val destDir = fileFor(destUrl)
        if (!destDir.isDirectory) throw FileNotFoundException("The destination directory does not exist")
        val srcPath = srcFs.localPathForUrl(srcUrl)
        // Example: the source path /data/files/photos/ with no newName gives the name photos.
        val srcName = newName.ifEmpty { (srcPath ?: srcUrl.path).trimEnd('/').substringAfterLast('/') }
        val dest = File(destDir, srcName)
        if (srcPath == null || srcFs is ContentFilesystem) {
            // Not a file on the device: its bytes are copied through the source filesystem
            if (isMove) throw NoModificationAllowedException("Can't move a content entry")
            srcFs.readFile(srcUrl, 0, -1) { input, _ -> dest.outputStream().use { input.copyTo(it) } }
            return makeEntryForFile(dest)!!
        }
        val src = File(srcPath)
        if (!src.exists()) throw FileNotFoundException("The source does not exist")
        if (src.absoluteFile == dest.absoluteFile) throw InvalidModificationException("Can't copy or move onto itself")
        if (src.isDirectory) {
            // A directory may not go below itself, as in copying /data/files/a into
            // /data/files/a/b.
            if (dest.absolutePath.startsWith(src.absolutePath + "/")) throw InvalidModificationException("Can't copy a directory into itself")
            if (dest.isFile) throw InvalidModificationException("Can't copy a directory onto a file")
            if (dest.isDirectory && dest.list()?.isNotEmpty() == true) throw InvalidModificationException("The destination directory is not empty")
        } else if (dest.isDirectory) {
            throw InvalidModificationException("Can't copy a file onto a directory")
        }
        if (isMove) {
            // The empty directory is removed so renameTo can put the source in its place. If the
            // rename fails, the move falls back to copy and delete.
            if (dest.isDirectory) dest.delete()
            if (!src.renameTo(dest)) {
                src.copyRecursively(dest, overwrite = true)
                src.deleteRecursively()
            }
        } else {
            src.copyRecursively(dest, overwrite = true)
        }
        return makeEntryForFile(dest)!!
    }

    /**
     * The lowercased text after the last dot is looked up. A name with no dot, or with an unknown
     * extension, gives application/octet-stream.
     */
    protected fun mimeType(fileName: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?: "application/octet-stream"

    /** Reads at most limit bytes of the stream under it. */
    private class LimitedStream(private val stream: InputStream, private var limit: Long) : InputStream() {
        override fun read(): Int = if (limit <= 0) -1 else stream.read().also { if (it >= 0) limit-- }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (limit <= 0) return -1
            // Each read asks for at most the remaining limit, so the caller never sees bytes past
            // last.
            return stream.read(b, off, minOf(len.toLong(), limit).toInt()).also { if (it > 0) limit -= it }
        }
    }
}
