/*
 * Dispatches file-plugin actions from the web layer to a list of registered Filesystem handlers
 * and reports each outcome through the CallbackContext. Most actions parse a string into a
 * FileSystemUrl, pick the handler whose name matches the URL's filesystem name, call one
 * Filesystem method and send the JSON or PluginResult back. That work runs through
 * launchInBackground, whose exception handler turns failures into numeric error codes via
 * sendError. The getFile, getDirectory, readEntries, remove, removeRecursively, copyTo and moveTo
 * actions first pass through checkPermissionsAndRun, which reads and updates the shared
 * permissionState before running the operation. Handlers must be registered with addFilesystem,
 * and configured must be true, before any action does real work.
 */
package com.ralralio.cordova.file

import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import com.objectiflune.captureonthego.R
import cordova.webview.CordovaHost
import cordova.webview.getActivity
import cordova.webview.getTempFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.MalformedURLException
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance keeps its own handler list and permission state, so every action sent to this
 * plugin shares them.
 */
class FileUtils(cordova: CordovaHost) : CordovaPluginBase(cordova) {
    /**
     * Until this is set to true, every action answers with an error string instead of running.
     */
    var configured = false
    /**
     * Order matters: requestFileSystem picks a handler by its index here. Name lookups return the
     * first handler with a matching name.
     */
    val filesystems = mutableListOf<Filesystem>()

    /**
     * Returns true for every recognised action, even though most of them finish later in the
     * background, and false only when the action name matches no branch.
     */
    override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        // Returning true here reports the call as handled, so the caller does not treat it as an
        // unknown action. The JS side receives the error message instead.
        if (!configured) {
            callbackContext.error("File plugin is not configured. Please see the README.md file for details on how to update config.xml");
            return true
        }

        when (action) {
            "getMetadata", "getFileMetadata" -> {
                val fileName = args.getString(0)
                // Both action names share one path; only getFileMetadata asks the handler for the
                // fuller metadata.
                val withFullInfo = action == "getFileMetadata"
                // Any exception thrown inside the block goes to sendError, which maps its type to
                // a code and calls error on the callback.
                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    val entry = try {
                        // Resolve URL to file/dir metadata
                        val inputURL = FileSystemUrl(fileName)
                        val filesystem = findFilesystemForUrl(inputURL)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        filesystem.getFileMetadata(inputURL, withFullInfo)
                    } catch (e: IllegalArgumentException) {
                        // A FileSystemUrl that cannot be parsed raises IllegalArgumentException;
                        // it is rethrown as MalformedURLException so sendError reports
                        // ENCODING_ERR (5) rather than UNKNOWN_ERR.
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    callbackContext.success(entry)
                }
                return true
            }
            "write" -> {
                val fileName = args.getString(0)
                val data = args.getString(1)
                val offset = args.getInt(2)
                val isBinary = args.getBoolean(3)

                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    // Resolve URL to file/dir metadata
                    val written = try {
                        val inputURL = FileSystemUrl(fileName)
                        val filesystem = findFilesystemForUrl(inputURL)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        // The offset arrives from JSON as an Int and is widened to Long for the
                        // handler; isBinary tells the handler how to read the data string.
                        filesystem.write(inputURL, data, offset.toLong(), isBinary)
                    } catch (e: IllegalArgumentException) {
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    callbackContext.sendPluginResult(PluginResult(written))
                }
                return true
            }
            "truncate" -> {
                val fileName = args.getString(0)
                val offset = args.getInt(1)

                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    // Resolve URL to file/dir metadata
                    val truncated = try {
                        val inputURL = FileSystemUrl(fileName)
                        val filesystem = findFilesystemForUrl(inputURL)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        filesystem.truncate(inputURL, offset.toLong())
                    } catch (e: IllegalArgumentException) {
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    callbackContext.sendPluginResult(PluginResult(truncated))
                }
                return true
            }
            "resolveLocalFileSystemURI" -> {

                // Get resolved node from a local filesystem URL
                val fileName = args.getString(0)
                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    fileName ?: throw MalformedURLException("Unrecognized filesystem URL")

                    // Plain file URLs are mapped to a filesystem URL by native path. Any other
                    // string is parsed directly as a filesystem URL.
                    val inputURL = if (fileName.startsWith("file:/")) {
                        // expand file:/path to file:///path
                        val fileNameWithAuthority = if (!fileName.startsWith("file://")) {
                            "file:///" + fileName.substring(6)
                        } else {
                            fileName
                        }
                        // Percent-escapes are decoded before the path is cut out, so the path
                        // handed to resolveUrl is in plain form.
                        val decoded = URLDecoder.decode(fileNameWithAuthority, "UTF-8")
                        // trim any query-string component
                        val end = decoded.indexOf("?", 0).let {
                            // With no query string, the path runs to the end of the decoded text.
                            if (it < 0) {
                                decoded.length
                            } else {
                                it
                            }
                        }
                        val start = decoded.indexOf("/", 7)

                        // find alias for file URL path
                        val localPath = if (start >= 0 && start <= end) {
                            // If a "?" comes before the first path slash, or there is no slash,
                            // the local path stays empty.
                            decoded.substring(start, end)
                        } else {
                            ""
                        }

                        // resolveUrl asks each handler to claim the native path; if none does, the
                        // request fails with ENCODING_ERR.
                        resolveUrl(localPath)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                    } else {
                        FileSystemUrl(fileName)
                    }

                    val entry = try {
                        val filesystem = findFilesystemForUrl(inputURL)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        filesystem.getEntryInfo(inputURL)
                    } catch (e: IllegalArgumentException) {
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    callbackContext.success(entry)
                }
                return true
            }
            "requestAllFileSystems" -> {
                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    val ret = JSONArray()
                    // Each handler is described by the entry for its root URL. A handler whose
                    // root cannot be described is left out, so the array can be shorter than the
                    // list, or even empty.
                    filesystems.forEach { fs ->
                        try {
                            ret.put(fs.getEntryInfo(FileSystemUrl("cdvfile://localhost/${fs.name}/")))
                        } catch (e: CancellationException) {
                            // Cancellation is passed on rather than logged, so stopping the
                            // background work still stops the loop.
                            throw e
                        } catch (t: Throwable) {
                            // don't add filesystem to return value if unable to resolve it to metadata
                            Log.w(
                                "FileUtils",
                                t.message ?: t.javaClass.name
                            )
                        }
                    }
                    callbackContext.success(ret)
                }
                return true
            }
            "requestFileSystem" -> {
                val fsType = args.getInt(0)
                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    val entry = JSONObject()
                    val filesystem: Filesystem? = try {
                        // The JS side passes a numeric type that is used directly as a list index.
                        // A negative or too-large index becomes null and then IOException, which
                        // sendError reports as INVALID_MODIFICATION_ERR (9).
                        filesystems[fsType]
                    } catch (e: IndexOutOfBoundsException) {
                        null
                    }

                    if (filesystem == null) {
                        throw IOException("No filesystem of type requested")
                    } else {
                        val fsRoot = FileSystemUrl("cdvfile://localhost/${filesystem.name}/")
                        entry.put("name", filesystem.name)
                        entry.put("root", filesystem.getEntryInfo(fsRoot))
                        callbackContext.success(entry)
                    }
                }
                return true
            }
            "getFile", "getDirectory" -> {
                // Read current filesystem URL, path and options from args
                // Resolve node at path within filesystem
                val dirName = args.getString(0)
                val path = args.getString(1)
                // getFile and getDirectory differ only in this flag, which tells the handler
                // whether to look up or create a directory or a file.
                val isDir = action == "getDirectory"
                // Only the base directory URL is checked for permission, because the entry being
                // looked up lies inside the same filesystem.
                checkPermissionsAndRun(
                    dirName,
                    baseUrl2 = null,
                    callbackContext = callbackContext
                ) {
                    // The third argument holds optional lookup options; optJSONObject yields null
                    // when it is absent or not an object, and null is passed through to the
                    // handler.
                    val newEntry = getEntry(dirName, path, args.optJSONObject(2), isDir)
                    callbackContext.success(newEntry)
                }
                return true
            }
            "readEntries" -> {
                // Read filesystem URL for directory
                // Returns array of directory entries for that URL
                val fileName = args.getString(0)
                checkPermissionsAndRun(fileName, null, callbackContext) {
                    // Resolve URL to file/dir metadata
                    val listing = try {
                        val inputURL = FileSystemUrl(fileName)
                        val filesystem = findFilesystemForUrl(inputURL)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        filesystem.readEntries(inputURL)
                    } catch (e: IllegalArgumentException) {
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    callbackContext.success(listing)
                }
                return true
            }
            "getParent" -> {
                val fileName = args.getString(0)
                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    val entry = try {
                        // Resolve URL to file/dir metadata
                        val url = FileSystemUrl(fileName)
                        val filesystem = findFilesystemForUrl(url)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        filesystem.getParent(url)
                    } catch (e: IllegalArgumentException) {
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    callbackContext.success(entry)
                }
                return true
            }
            "readAsDataURL" -> {
                val start = args.getInt(1)
                val end = args.getInt(2)
                val fileName = args.getString(0)

                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    readFileAs(fileName, start, end, callbackContext, null, -1)
                }
                return true
            }
            "readAsText" -> {
                val encoding = args.getString(1)
                val start = args.getInt(2)
                val end = args.getInt(3)
                val fileName = args.getString(0)

                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    readFileAs(fileName, start, end, callbackContext, encoding, 1)
                }
                return true
            }
            "readAsArrayBuffer" -> {
                val start = args.getInt(1)
                val end = args.getInt(2)
                val fileName = args.getString(0)
                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    readFileAs(fileName, start, end, callbackContext, null, 6)
                }
                return true
            }
            "readAsBinaryString" -> {
                val start = args.getInt(1)
                val end = args.getInt(2)
                val fileName = args.getString(0)
                launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
                    readFileAs(fileName, start, end, callbackContext, null, 7)
                }
                return true
            }
            "remove" -> {
                val fileName = args.getString(0)
                checkPermissionsAndRun(fileName, null, callbackContext) {
                    // Resolve URL to file/dir metadata
                    val removed = try {
                        val inputURL = FileSystemUrl(fileName)
                        // The root of any filesystem is refused before the handler is found. Both
                        // "" and "/" count as root, and the refusal is reported as
                        // NO_MODIFICATION_ALLOWED_ERR (6) through sendError.
                        if (inputURL.path == "" || inputURL.path == "/") {
                            throw NoModificationAllowedException("You can't delete the root directory")
                        }
                        val filesystem = findFilesystemForUrl(inputURL)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        filesystem.removeFile(inputURL)
                    } catch (e: IllegalArgumentException) {
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    // A handler that returns false without throwing gets the same code as the root
                    // refusal.
                    if (removed) {
                        callbackContext.success()
                    } else {
                        callbackContext.error(NO_MODIFICATION_ALLOWED_ERR)
                    }
                }
                return true
            }
            "removeRecursively" -> {
                val fileName = args.getString(0)
                checkPermissionsAndRun(fileName, null, callbackContext) {
                    // Resolve URL to file/dir metadata
                    val removed = try {
                        val inputURL = FileSystemUrl(fileName)
                        if (inputURL.path == "" || inputURL.path == "/") {
                            throw NoModificationAllowedException("You can't delete the root directory")
                        }
                        val filesystem = findFilesystemForUrl(inputURL)
                            ?: throw MalformedURLException("No installed handlers for this URL")
                        filesystem.removeRecursively(inputURL)
                    } catch (e: IllegalArgumentException) {
                        throw MalformedURLException("Unrecognized filesystem URL")
                    }
                    if (removed) {
                        callbackContext.success()
                    } else {
                        callbackContext.error(NO_MODIFICATION_ALLOWED_ERR)
                    }
                }
                return true
            }
            "copyTo" -> {
                val fileName = args.getString(0)
                val newParent = args.getString(1)
                val newName = args.getString(2)
                // Both the source and the destination parent are passed, so a permission request
                // is made when either filesystem needs one.
                checkPermissionsAndRun(fileName, newParent, callbackContext) {
                    val newEntry: JSONObject = copyOrMove(fileName, newParent, newName, false)
                    callbackContext.success(newEntry)
                }
                return true
            }
            "moveTo" -> {
                val fileName = args.getString(0)
                val newParent = args.getString(1)
                val newName = args.getString(2)
                checkPermissionsAndRun(fileName, newParent, callbackContext) {
                    val newEntry: JSONObject = copyOrMove(fileName, newParent, newName, true)
                    callbackContext.success(newEntry)
                }
                return true
            }
            "requestAllPaths" -> {
                val ctx = cordova.getActivity()
                val paths = JSONObject()
                paths.put("applicationDirectory", "file:///android_asset/")
                // If filesDir has no parent, the data directory itself is reported as the storage
                // root.
                paths.put(
                    "applicationStorageDirectory",
                    FileUtilsHelpers.toFileUrl(ctx.filesDir.parentFile ?: ctx.filesDir)
                )
                paths.put("dataDirectory", FileUtilsHelpers.toFileUrl(ctx.filesDir))
                paths.put("cacheDirectory", FileUtilsHelpers.toFileUrl(ctx.cacheDir))
                paths.put(
                    "documentDataDirectory",
                    FileUtilsHelpers.toFileUrl(cordova.getTempFile())
                )

                // External entries are added only while external storage is mounted, and each one
                // only when Android returns a directory, so the JS side must treat these keys as
                // optional.
                val sd = Environment.getExternalStorageState()
                if (sd == Environment.MEDIA_MOUNTED) {
                    val externalDir = ctx.getExternalFilesDir(null)
                    if (externalDir != null) {
                        // The app's external storage root is the parent of its external files
                        // directory.
                        val externalAppFilesDir = externalDir.parentFile
                        if (externalAppFilesDir != null) {
                            paths.put(
                                "externalApplicationStorageDirectory",
                                FileUtilsHelpers.toFileUrl(externalAppFilesDir)
                            )
                        }
                        paths.put(
                            "externalDataDirectory",
                            FileUtilsHelpers.toFileUrl(externalDir)
                        )
                    }
                    val externalCacheDir = ctx.externalCacheDir
                    if (externalCacheDir != null) {
                        paths.put(
                            "externalCacheDirectory",
                            FileUtilsHelpers.toFileUrl(externalCacheDir)
                        )
                    }
                }
                callbackContext.success(paths)
                return true
            }
        }
        // Unknown action names reach here; the callback is never used for them.
        return false
    }

    /**
     * Zero means permission has not been settled yet. A positive value lets later operations run
     * without checking. A negative value makes operations on filesystems that need permission fail
     * with SECURITY_ERR (2).
     */
    var permissionState = 0

    /**
     * Checks read/write permissions to the filesystems and updates once permissions are received.
     */
    fun checkPermissionsAndRun(
        baseUrl1: String,
        baseUrl2: String?,
        callbackContext: CallbackContext,
        fileOp: () -> Unit
    ) {
        // Runs in the background, so both URL parsing and the permission request stay off the
        // calling thread. A missing handler throws here and is reported as ENCODING_ERR.
        launchInBackground(exceptionHandler = { e -> FileUtilsHelpers.sendError(e, callbackContext) }) {
            // Once permission has been granted, no URL is examined and the operation runs at once.
            if (permissionState > 0) {
                fileOp()
                return@launchInBackground
            }

            var fsId1 = ""
            var path1 = ""
            var fsId2 = ""
            var path2 = ""

            // Deduce which filesystem is affected
            val baseUri1 = Uri.parse(baseUrl1)
            if (baseUri1.scheme == "cdvfile" && baseUri1.host == "localhost") {
                fsId1 = baseUri1.pathSegments?.firstOrNull() ?: ""
                path1 = (baseUri1.path ?: "/") + (baseUri1.query?.let { "?$it" }
                    ?: "")
                path1 = path1.substring(path1.indexOf('/', 1))
            } else if (baseUri1.scheme == "content") {
                fsId1 = "content"
                path1 = Uri.encode("/${baseUri1.host}${baseUri1.path}", "/")
            }
            // The first URL must map to a registered handler, otherwise the operation is rejected
            // before any permission is asked for.
            val filesystem1: Filesystem = findFilesystemByName(fsId1)
                ?: throw MalformedURLException("No installed handlers for this URL")

            val filesystem2: Filesystem?
            if (baseUrl2 != null) {
                // The second URL is parsed by the same rules and must also resolve to a handler.
                val baseUri2 = Uri.parse(baseUrl2)
                if (baseUri2.scheme == "cdvfile" && baseUri2.host == "localhost") {
                    fsId2 = baseUri2.pathSegments?.firstOrNull() ?: ""
                    path2 = (baseUri2.path ?: "/") + (baseUri2.query?.let { "?$it" }
                        ?: "")
                    path2 = path2.substring(path2.indexOf('/', 1))
                } else if (baseUri2.scheme == "content") {
                    fsId2 = "content"
                    path2 = Uri.encode("/${baseUri2.host}${baseUri2.path}", "/")
                }

                // check target URL filesystem
                filesystem2 = findFilesystemByName(fsId2)
                    ?: throw MalformedURLException("No installed handlers for this URL")
            } else {
                filesystem2 = null
            }

            // only ask for permissions when one of the filesystems needs them
            if (filesystem1.needsPermission ||
                filesystem2?.needsPermission == true
            ) {
                // A refusal stored earlier is reported without asking the user again.
                if (permissionState < 0) {
                    callbackContext.error(SECURITY_ERR)
                    return@launchInBackground
                }
            } else {
                // When neither filesystem needs permission, the state is left unchanged, so a
                // later call on another filesystem still goes through the check.
                fileOp()
                return@launchInBackground
            }

            // Both external-storage permissions are asked for together, with a rationale string
            // resource; the state below is set from the size of the returned array.
            val neededPermissions = cordova.checkPermissions(
                arrayOf(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                ),
                false,
                R.string.permission_external_storage_rational
            )

            // The result is stored in permissionState, so this request is made at most once while
            // the outcome holds; every later call takes one of the early returns above.
            if (neededPermissions.isNotEmpty()) {
                permissionState = 1
                fileOp()
            } else {
                permissionState = -1
                callbackContext.error(SECURITY_ERR)
            }
        }
    }

    /**
     * The codes sent to the JS side are plain integers from this table; sendError and readFileAs
     * are the only senders shown.
     */
    companion object FileUtilsHelpers {
        private const val NOT_FOUND_ERR = 1
        private const val SECURITY_ERR = 2
        private const val ABORT_ERR = 4
        private const val ENCODING_ERR = 5
        private const val NO_MODIFICATION_ALLOWED_ERR = 6
        private const val INVALID_MODIFICATION_ERR = 9
        private const val TYPE_MISMATCH_ERR = 11
        private const val PATH_EXISTS_ERR = 12
        private const val UNKNOWN_ERR = 1000

        /**
         * Sends an error code to the JS error callback depending on the exception thrown
         */
        fun sendError(e: Throwable, callbackContext: CallbackContext) {

            // Order matters because some of these are subclasses of IOException:
            // FileNotFoundException and MalformedURLException must be tested before the
            // IOException branch, or they would be reported as INVALID_MODIFICATION_ERR (9).
            val errCode = when (e) {
                is EncodingException -> ENCODING_ERR
                is FileNotFoundException -> NOT_FOUND_ERR
                is FileExistsException -> PATH_EXISTS_ERR
                is NoModificationAllowedException -> NO_MODIFICATION_ALLOWED_ERR
                is InvalidModificationException -> INVALID_MODIFICATION_ERR
                is MalformedURLException -> ENCODING_ERR
                is IOException -> INVALID_MODIFICATION_ERR
                is TypeMismatchException -> TYPE_MISMATCH_ERR
                is SecurityException -> SECURITY_ERR
                else -> UNKNOWN_ERR
            }
            // Only the numeric code reaches the callback; the exception message is dropped.
            callbackContext.error(errCode)
        }

        /**
         * Convert a java.io.File to a file:// URI ending with a slash
         */
        fun toFileUrl(file: File) =
            Uri.fromFile(file).toString() + "/"
    }

    /**
     * Same resolve-then-delegate steps as the inline actions. A parse failure becomes
     * MalformedURLException, and a missing handler throws before getEntry is called.
     */
    @Throws(IOException::class)
    private fun getEntry(
        fsUrl: String,
        path: String,
        options: JSONObject?,
        isDir: Boolean
    ): JSONObject {
        return try {
            val inputURL = FileSystemUrl(fsUrl)
            val filesystem = findFilesystemForUrl(inputURL)
                ?: throw MalformedURLException("No installed handlers for this URL")
            filesystem.getEntry(inputURL, path, options, isDir)
        } catch (e: IllegalArgumentException) {
            throw MalformedURLException("Unrecognized filesystem URL")
        }
    }

    /**
     * resultType selects the output form: 1 gives text, 6 gives raw bytes as an array buffer, 7
     * gives a binary string, and any other value (the data URL action passes -1) gives a base64
     * data URL. start and end are passed unchanged to the handler's readFile.
     */
    private fun readFileAs(
        fileOrDirUrl: String,
        start: Int,
        end: Int,
        callbackContext: CallbackContext,
        encoding: String?,
        resultType: Int
    ) {
        // The lambda takes the status used for lookup failures; it is called once, with
        // IO_EXCEPTION.
        val withErrorCallback =
            { err: PluginResult.Status ->
                try {
                    val inputURL = FileSystemUrl(fileOrDirUrl)
                    val filesystem = findFilesystemForUrl(inputURL)
                        ?: throw MalformedURLException("No installed handlers for this URL")
                    // The handler calls back with a stream and a content type. The result is sent
                    // from inside that callback, so nothing is sent if the handler never calls it.
                    filesystem.readFile(inputURL, start, end) { inputStream, contentType ->
                        val ok = PluginResult.Status.OK
                        try {
                            val bytes = inputStream.readBytes()
                            val pluginResult: PluginResult =
                                when (resultType) {
                                    // Read the file as text. Default to UTF-8
                                    1 -> {
                                        // A null or empty encoding falls back to UTF-8. Any other
                                        // name goes through Charset.forName, which throws for an
                                        // unknown charset name.
                                        PluginResult(
                                            ok,
                                            String(
                                                bytes,
                                                if (encoding.isNullOrEmpty()) Charsets.UTF_8 else Charset.forName(
                                                    encoding
                                                )
                                            )
                                        )
                                    }
                                    // 6 and 7 pass the same bytes; the boolean asks PluginResult
                                    // to send them as a binary string instead of an array buffer.
                                    6 -> PluginResult(bytes, false)
                                    7 -> PluginResult(bytes, true)
                                    // Return data as a base64 encoded data url:
                                    //      data:[<mediatype>][;base64],<data>
                                    else -> {
                                        // NO_WRAP keeps the base64 on one line. For example, the
                                        // bytes "hi" with type text/plain become
                                        // "data:text/plain;base64,aGk=".
                                        val base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP)
                                        val dataUrl =
                                            "data:$contentType;base64,$base64Data"
                                        PluginResult(
                                            ok,
                                            dataUrl
                                        )
                                    }
                                }
                            callbackContext.sendPluginResult(pluginResult)
                        } catch (e: IOException) {
                            // A read failure inside the handler callback is reported as ABORT_ERR
                            // (4) with IO_EXCEPTION status, instead of passing through sendError.
                            callbackContext.sendPluginResult(
                                PluginResult(
                                    PluginResult.Status.IO_EXCEPTION,
                                    ABORT_ERR
                                )
                            )
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // The parse failure is rethrown as MalformedURLException, leaving the
                    // launchInBackground handler to report ENCODING_ERR.
                    throw MalformedURLException("Unrecognized filesystem URL")
                } catch (e: FileNotFoundException) {
                    callbackContext.sendPluginResult(PluginResult(err, NOT_FOUND_ERR))
                } catch (e: IOException) {
                    callbackContext.sendPluginResult(PluginResult(err, ABORT_ERR))
                }
            }
        // FileNotFoundException from the lookup or readFile becomes NOT_FOUND_ERR (1); other
        // IOExceptions become ABORT_ERR (4).
        withErrorCallback(PluginResult.Status.IO_EXCEPTION)
    }

    /**
     * The copy is done by the destination handler, which is also given the source handler, so it
     * can copy or move across two different filesystems.
     */
    @Throws(IOException::class)
    private fun copyOrMove(
        fileUrl: String?,
        newUrl: String?,
        newName: String?,
        isMove: Boolean
    ): JSONObject {
        if (fileUrl == null || newUrl == null)
            throw FileNotFoundException()

        val inputURL = FileSystemUrl(fileUrl)
        val newURL = FileSystemUrl(newUrl)

        val filesystem = findFilesystemForUrl(inputURL) ?: throw MalformedURLException("Unrecognized filesystem URL")
        val newFilesystem = findFilesystemForUrl(newURL) ?: throw MalformedURLException("Unrecognized filesystem URL")

        // A colon in the new name is rejected as ENCODING_ERR before any file is touched.
        if (newName != null && newName.contains(':')) {
            throw EncodingException("Bad file name")
        }

        // A null name is passed as an empty string; what that means is up to the destination
        // handler's copyTo.
        return newFilesystem.copyTo(newURL, newName ?: "", filesystem, inputURL, isMove)
    }

    /**
     * Linear search that returns the first handler with this name, or null.
     */
    fun findFilesystemByName(name: String): Filesystem? =
        filesystems.find { it.name == name }

    fun findFilesystemForUrl(url: FileSystemUrl): Filesystem? =
        findFilesystemByName(url.filesystemName)

    /**
     * Every handler is asked to map the native path; among those that return a URL, the one with
     * the shortest path wins. On a tie, the earlier handler in the list is kept.
     */
    fun resolveUrl(fullPath: String): FileSystemUrl? {
        var bestMatch: FileSystemUrl? = null
        var bestMatchLength = 0
        for (filesystem in filesystems) {
            val candidate = filesystem.resolveNativeUrl(fullPath)
            // The null check makes sure the first candidate is always taken, whatever its path
            // length.
            if (candidate != null && (bestMatch == null || candidate.path.length < bestMatchLength)) {
                bestMatch = candidate
                bestMatchLength = candidate.path.length
            }
        }
        return bestMatch
    }

    /**
     * A handler whose name is already registered is ignored, so the first one added keeps the name
     * and its index in the list.
     */
    fun addFilesystem(filesystem: Filesystem) {
        if (findFilesystemByName(filesystem.name) == null) {
            filesystems.add(filesystem)
        }
    }
}
