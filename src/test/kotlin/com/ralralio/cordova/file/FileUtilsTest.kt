/*
 * Exercises the "File" plugin as found in the page's plugin registry, using cdvfile URLs under the
 * persistent filesystem, whose root the assertions map to the activity's filesDir. Every call goes
 * through page.call and returns a PluginResult. Success carries an entry JSONObject, a count, text
 * or bytes, while a failure carries only a numeric file error code as its message. Each test gets
 * a fresh BridgePage and builds the files it needs before using them.
 */
package com.ralralio.cordova.file

import com.ralralio.cordova.BridgePage
import com.ralralio.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The "File" plugin, as the page reaches it through the plugin registry. */
@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    private val page = BridgePage()
    /**
     * The !! fails construction of the test, and so every test, if the registry holds no "File"
     * plugin.
     */
    private val file = page.pluginManager.plugins["File"]!!
    private val root = "cdvfile://localhost/persistent/"
    private val ok = PluginResult.Status.OK.ordinal
    private val error = PluginResult.Status.ERROR.ordinal

    /**
     * Entry results are JSONObjects with fields such as fullPath, name and isDirectory.
     */
    private fun entry(result: PluginResult) = result.message as JSONObject

    @Test
    fun readsAndWritesAFile() {
        // Full paths are relative to the filesystem root and start with a slash, so "notes.txt"
        // under root becomes "/notes.txt".
        val created = page.call(file, "getFile", root, "notes.txt", JSONObject().put("create", true))
        assertEquals("/notes.txt", entry(created).getString("fullPath"))
        val url = root + "notes.txt"
        // write answers the number of bytes written: "hello world" is 11.
        assertEquals(11, page.call(file, "write", url, "hello world", 0, false).message)
        // Writing at offset 6 overwrites "world" in place with five bytes, leaving an 11-byte file
        // that reads "hello HELLO".
        assertEquals(5, page.call(file, "write", url, "HELLO", 6, false).message)
        // An end of -1 reads to the end of the file.
        assertEquals("hello HELLO", page.call(file, "readAsText", url, "UTF-8", 0, -1).message)
        // The range 0 to 5 covers the first five bytes, which come back base64-encoded in a data
        // URL; its text/plain type matches the .txt name.
        assertEquals("data:text/plain;base64,aGVsbG8=", page.call(file, "readAsDataURL", url, 0, 5).message)
        // Start 6 and end 11 select exactly the second word, so the end is exclusive.
        val buffer = page.call(file, "readAsArrayBuffer", url, 6, 11)
        // This read reports message type 6 and carries a ByteArray rather than a string.
        assertEquals(6, buffer.messageType)
        assertEquals("HELLO", String(buffer.message as ByteArray))
        assertEquals(7, page.call(file, "readAsBinaryString", url, 0, 1).messageType)
        // truncate answers the new length, 4, leaving "hell".
        assertEquals(4, page.call(file, "truncate", url, 4).message)
        val metadata = page.call(file, "getFileMetadata", url).message as JSONObject
        assertEquals(4, metadata.getInt("size"))
        assertEquals("text/plain", metadata.getString("type"))
        // Reading the file directly confirms that persistent "/notes.txt" is filesDir/notes.txt.
        assertEquals("hell", File(page.activity.filesDir, "notes.txt").readText())

        // A missing file: NOT_FOUND_ERR
        val missing = page.call(file, "readAsText", root + "none.txt", "UTF-8", 0, -1)
        // This error comes with the IO_EXCEPTION status rather than ERROR, and the code is the
        // whole message.
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal, missing.status)
        assertEquals(1, missing.message)
    }

    @Test
    fun worksOnDirectories() {
        val dir = entry(page.call(file, "getDirectory", root, "box", JSONObject().put("create", true)))
        assertTrue(dir.getBoolean("isDirectory"))
        // Directory URLs end with a slash, so the new file's name resolves beneath box.
        page.call(file, "getFile", root + "box/", "a.txt", JSONObject().put("create", true))
        page.call(file, "write", root + "box/a.txt", "A", 0, false)
        // copyTo takes the source, the destination directory and a new name, so the copy lands in
        // the root as b.txt.
        val copied = entry(page.call(file, "copyTo", root + "box/a.txt", root, "b.txt"))
        assertEquals("/b.txt", copied.getString("fullPath"))
        // moveTo takes b.txt out of the root into box and renames it c.txt, so box then holds
        // a.txt and c.txt.
        val moved = entry(page.call(file, "moveTo", root + "b.txt", root + "box/", "c.txt"))
        assertEquals("/box/c.txt", moved.getString("fullPath"))
        val names = (page.call(file, "readEntries", root + "box/").message as JSONArray)
        // The test expects a.txt listed before c.txt.
        assertEquals(listOf("a.txt", "c.txt"), (0 until names.length()).map { names.getJSONObject(it).getString("name") })
        // The parent's fullPath keeps its trailing slash.
        assertEquals("/box/", entry(page.call(file, "getParent", root + "box/c.txt")).getString("fullPath"))

        // remove refuses a full directory (INVALID_MODIFICATION_ERR), removeRecursively empties it
        assertEquals(9, page.call(file, "remove", root + "box/").message)
        assertEquals(ok, page.call(file, "removeRecursively", root + "box/").status)
        // Checks the disk directly, so the recursive removal is not merely hidden from the plugin.
        assertFalse(File(page.activity.filesDir, "box").exists())
    }

    @Test
    fun pathAndErrorRules() {
        // create + exclusive on an existing entry: PATH_EXISTS_ERR
        page.call(file, "getFile", root, "x.txt", JSONObject().put("create", true))
        // The exclusive flag only matters together with create; the first getFile made x.txt, so
        // the second call fails.
        assertEquals(12, page.call(file, "getFile", root, "x.txt", JSONObject().put("create", true).put("exclusive", true)).message)
        // a file asked for as a directory: TYPE_MISMATCH_ERR; an absent one: NOT_FOUND_ERR
        assertEquals(11, page.call(file, "getDirectory", root, "x.txt", null).message)
        assertEquals(1, page.call(file, "getFile", root, "y.txt", null).message)
        // the root can't be removed: NO_MODIFICATION_ALLOWED_ERR
        assertEquals(6, page.call(file, "remove", root).message)
        // a colon in a new name, or a URL of no filesystem: ENCODING_ERR
        assertEquals(5, page.call(file, "copyTo", root + "x.txt", root, "a:b").message)
        // "nowhere" names no filesystem, and unlike the other failures in this test the result's
        // status is ERROR.
        val unknown = page.call(file, "getMetadata", "cdvfile://localhost/nowhere/x")
        assertEquals(error, unknown.status)
        assertEquals(5, unknown.message)
        // a directory copied into itself: INVALID_MODIFICATION_ERR
        page.call(file, "getDirectory", root, "d", JSONObject().put("create", true))
        // Copying d into d itself is refused before anything is written.
        assertEquals(9, page.call(file, "copyTo", root + "d/", root + "d/", "inner").message)
        // An action name the plugin does not know gives the INVALID_ACTION status.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, page.call(file, "noSuchAction").status)
    }

    @Test
    fun filesystemsAndPaths() {
        // Type 1 with a size of 0 returns the persistent filesystem, whose root is "/".
        val persistent = page.call(file, "requestFileSystem", 1, 0).message as JSONObject
        assertEquals("persistent", persistent.getString("name"))
        assertEquals("/", persistent.getJSONObject("root").getString("fullPath"))
        val all = page.call(file, "requestAllFileSystems").message as JSONArray
        // Only a lower bound is checked, so filesystems can be added without breaking this test.
        assertTrue(all.length() >= 5)
        // An unknown filesystem type such as 42 fails with code 9.
        assertEquals(9, page.call(file, "requestFileSystem", 42, 0).message)

        val paths = page.call(file, "requestAllPaths").message as JSONObject
        // The application directory points into the app's assets.
        assertEquals("file:///android_asset/", paths.getString("applicationDirectory"))
        File(page.activity.filesDir, "f.txt").writeText("f")
        // dataDirectory plus a file name resolves back to persistent "/f.txt", so dataDirectory
        // names the same filesDir.
        val resolved = entry(page.call(file, "resolveLocalFileSystemURI", paths.getString("dataDirectory") + "f.txt"))
        assertEquals("persistent", resolved.getString("filesystemName"))
        assertEquals("/f.txt", resolved.getString("fullPath"))
    }
}
