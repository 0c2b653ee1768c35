package com.ralralio.cordova.filetransfer

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.PluginResult
import com.ralralio.utility.http.HttpClient
import cordova.webview.ResourceApi
import cordova.webview.activity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a file download and notifies the caller about the result.
 *
 * @param callbackContext receives plugin result when finished
 * @param transferError the error which can be sent to the caller
 * @param fileTransfer the plugin object
 * @param source the HTTP URI
 * @param target the file URI
 * @param args other arguments the client sent
 *
 */
internal class DownloadTask(
        private val callbackContext: CallbackContext,
        private val transferError: FileTransfer.TransferHelpers.TransferError,
        private val fileTransfer: FileTransfer,
        private val source: String,
        private val target: String,
        private val args: JSONArray
) {
    /** Runs the download. */
    suspend fun run() {
        // target ist der Dateiname incl. Pfad der Ausgabe
        // args: (source URL, target path, trustEveryone, objectId, headers)
        @Suppress("UNUSED_VARIABLE")
        val trustEveryone = args.optBoolean(2)
        // getString throws if index 3 is missing. objectId is the key in activeRequests, which the
        // completion handler uses to remove this request.
        val objectId = args.getString(3)
        val headers = args.optJSONObject(4)
        // Resolve source and target
        val resourceApi = fileTransfer.resourceApi
        val sourceUri = resourceApi.remapUri(Uri.parse(source))
        var targetUri = Uri.parse(target)
        // Accept a path or a URI for the target.
        if (targetUri.scheme == null) {
            targetUri = Uri.fromFile(File(target))
        }
        targetUri = resourceApi.remapUri(targetUri)

        // Only the URI types the HTTP client can fetch are accepted.
        val uriType = ResourceApi.UriType.classify(sourceUri)
        // Rejection is reported through the callback, and the method returns before any request is
        // created or registered.
        if (uriType != 5 && uriType != 6) {
            Log.e("FileTransfer", "Unsupported URI: $sourceUri")
            transferError.code = 2
            callbackContext.sendPluginResult(
                    PluginResult(PluginResult.Status.IO_EXCEPTION, transferError.toJson()))
            return
        }
        // A null file ends the task before any network traffic.
        val file = resourceApi.toFile(targetUri)
        if (file == null) {
            Log.e("FileTransfer", "File plugin cannot represent download path: $targetUri")
            transferError.code = 2
            callbackContext.sendPluginResult(
                    PluginResult(PluginResult.Status.IO_EXCEPTION, transferError.toJson()))
            return
        }

        headers?.toString()
        val handler = FileTransfer.DownloadCallback(objectId, callbackContext, file, transferError) { downloadedFile, _ ->
            FileTransfer.activeRequests.remove(objectId)
            val result = if (downloadedFile != null) {
                // Ask the file systems for an entry describing the downloaded file.
                var entry: JSONObject? = null
                // The first file system that returns an entry decides what the caller receives.
                // Later file systems are not asked.
                for (filesystem in fileTransfer.filePlugin.filesystems) {
                    entry = filesystem.makeEntryForFile(downloadedFile)
                    if (entry != null) break
                }
                if (entry != null) {
                    PluginResult(PluginResult.Status.OK, entry)
                } else {
                    Log.e("FileTransfer", "File plugin cannot represent download path")
                    transferError.code = 2
                    PluginResult(PluginResult.Status.IO_EXCEPTION, transferError.toJson())
                }
            } else {
                // An abort is reported with status ERROR. Every other code is reported with
                // IO_EXCEPTION.
                PluginResult(
                        if (transferError.code == FileTransfer.ABORTED_ERR) PluginResult.Status.ERROR else PluginResult.Status.IO_EXCEPTION,
                        transferError.toJson())
            }
            callbackContext.sendPluginResult(result)
        }
        val httpClient = HttpClient.create(fileTransfer.cordova.activity)
        val getRequest = httpClient.getAsync(
                sourceUri.toString(),
                handler,
                {
                    // The cookie lookup uses the raw source string, not the remapped URI. It is
                    // added before the caller's headers are applied.
                    val cookie = CookieManager.getInstance().getCookie(source)
                    if (cookie != null) {
                        addHeader("Cookie", cookie)
                    }
                    if (headers != null) {
                        FileTransfer.TransferHelpers.addHeaders(this, headers)
                    }
                }
        )
        FileTransfer.activeRequests[objectId] = getRequest;
    }
}
