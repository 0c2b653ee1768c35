/*
 * Uploads a local file as one multipart/form-data request. run reads the arguments, resolves
 * source and target through the resource API and rejects a target whose classified type is neither
 * 5 nor 6 with code 2. It builds the text sent before and after the file bytes and passes both,
 * with the opened source stream, to an UploadProvider. The request stays in the shared
 * activeRequests map under objectId until its BodyCallback removes it and sends an OK result or
 * the transfer error.
 */
package com.ralralio.cordova.filetransfer

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.PluginResult
import com.ralralio.utility.DateConverter
import com.ralralio.utility.http.HttpClient
import cordova.webview.ResourceApi
import cordova.webview.activity
import java.io.File
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class UploadTask(
        private val args: JSONArray,
        private val source: String,
        private val target: String,
        private val fileTransfer: FileTransfer,
        private val transferError: FileTransfer.TransferHelpers.TransferError,
        private val callbackContext: CallbackContext
) {
    /** Runs the upload in a coroutine.  */
    suspend fun run() {
        val activeRequests = FileTransfer.activeRequests

        // arguments 2 to 10: fileKey, fileName, mimeType, params, trustEveryone, chunkedMode, headers, objectId, httpMethod
        val fileKey = FileTransfer.TransferHelpers.optStringOr(args, 2, "file")
        val fileName = FileTransfer.TransferHelpers.optStringOr(args, 3, "image.jpg")
        val mimeType = FileTransfer.TransferHelpers.optStringOr(args, 4, "image/jpeg")
        val params = args.optJSONObject(5) ?: JSONObject()
        @Suppress("UNUSED_VARIABLE") val trustEveryone = args.optBoolean(6)
        // optBoolean gives false for a missing or null value, so isNull makes an absent or null
        // argument count as true; only an explicit false turns chunked mode off.
        val chunkedMode = args.optBoolean(7) || args.isNull(7) // default to true!
        var headers = args.optJSONObject(8)
        // Headers in argument 8 take precedence; only when that is not a JSON object are they
        // taken from the "headers" entry of params.
        headers = headers ?: params.optJSONObject("headers")
        val objectId = args.getString(9)
        val httpMethod = FileTransfer.TransferHelpers.optStringOr(args, 10, "POST")
        params.toString()
        headers?.toString()

        val resourceApi = fileTransfer.resourceApi
        val targetUri = resourceApi.remapUri(Uri.parse(target))

        var sourceUri = Uri.parse(source)
        // Accept a path or a URI for the source.
        if (sourceUri.scheme == null) {
            sourceUri = Uri.fromFile(File(source))
        }
        sourceUri = resourceApi.remapUri(sourceUri)

        // Only the URI types the HTTP client can send to are accepted.
        val uriType = ResourceApi.UriType.classify(targetUri)
        if (uriType != 5 && uriType != 6) {
            Log.e("FileTransfer", "Unsupported URI: $targetUri")
            transferError.code = 2
            callbackContext.sendPluginResult(
                    PluginResult(PluginResult.Status.IO_EXCEPTION, transferError.toJson()))
            return
        }

        // The same random boundary must appear in the body and in the Content-Type header below.
        val boundary = DateConverter.randomString(Random(), 16)

        // Creates the body of the request according to HTTP-specifications!
        val sb = StringBuilder()
        try {
            val iterator = params.keys()
            while (iterator.hasNext()) {
                val key_j = iterator.next()
                // The "headers" entry can hold request headers, so it is not sent as a form field.
                if (key_j != "headers") {
                    sb.append("--").append(boundary).append("\r\n")
                    sb.append("Content-Disposition: form-data; name=\"").append(key_j).append('"').append("\r\n")
                    sb.append("\r\n")
                    sb.append(params.getString(key_j)).append("\r\n")
                }
            }
        } catch (e: JSONException) {
            // A JSONException is only logged; fields appended before it are kept and the file part
            // is still added.
            Log.e("FileTransfer", e.message ?: e.javaClass.name)
        }
        sb.append("--").append(boundary).append("\r\n")
        // With default arguments this yields: form-data; name="file"; filename="image.jpg", then
        // Content-Type: image/jpeg and an empty line.
        sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\";")
                .append(" filename=\"").append(fileName).append('"').append("\r\n")
                .append("Content-Type: ").append(mimeType).append("\r\n")
                .append("\r\n")
        val beforeData = sb.toString().toByteArray(Charsets.UTF_8)
        // afterData ends the body with the boundary followed by two dashes, the closing multipart
        // marker.
        val afterData = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        val inputStream = fileTransfer.resourceApi.openResource(sourceUri)
        val uploadProvider = FileTransfer.UploadProvider(objectId,
                callbackContext, inputStream, beforeData, afterData, chunkedMode)
        // The lambda reads the provider's byte count each time it is called, not once here.
        val handler = FileTransfer.BodyCallback(objectId, { uploadProvider.progress.bytesSent }, transferError) { response, _ ->
            FileTransfer.activeRequests.remove(objectId)
            val result = if (response != null) {
                // JSONObject.quote escapes the response body so quotes or newlines keep the JSON
                // text parseable; objectId is always sent as an empty string.
                PluginResult(PluginResult.Status.OK,
                        JSONObject("{bytesSent:${response.bytesSent},responseCode:${response.responseCode}" +
                                ",response:${JSONObject.quote(response.response)},objectId:\"\"}"))
            } else {
                PluginResult(
                        if (transferError.code == FileTransfer.ABORTED_ERR) PluginResult.Status.ERROR else PluginResult.Status.IO_EXCEPTION,
                        transferError.toJson())
            }
            callbackContext.sendPluginResult(result)
        }
        val httpClient = HttpClient.create(fileTransfer.cordova.activity)
        val postRequest = httpClient.postAsync(
                targetUri.toString(),
                uploadProvider,
                handler,
                {
                    setHttpMethod(httpMethod)
                    addHeader("Content-Type", "multipart/form-data; boundary=$boundary")
                    val cookie = CookieManager.getInstance().getCookie(target)
                    if (cookie != null) {
                        addHeader("Cookie", cookie)
                    }
                    if (headers != null) {
                        FileTransfer.TransferHelpers.addHeaders(this, headers)
                    }
                }
        )
        // Stored only after postAsync returns, so it can be found by objectId until the callback
        // removes it.
        activeRequests[objectId] = postRequest;

    }
}
