package com.ralralio.cordova.filetransfer

import android.os.SystemClock
import android.util.Log

import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import com.ralralio.cordova.file.FileUtils

import cordova.webview.CordovaHost
import cordova.webview.ResourceApi
import cordova.webview.ResourceResponse

import http.HttpResult

import org.chromium.net.CronetException
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.min

import progress.ProgressCounter

/**
 * Cordova plugin for file upload and download over Cronet.
 */
class FileTransfer(
  cordova: CordovaHost,
  val filePlugin: FileUtils,
  val resourceApi: ResourceApi
) : CordovaPluginBase(cordova) {

  companion object TransferHelpers {

    const val TAG = "FileTransfer"

    const val FILE_NOT_FOUND_ERR = 1
    const val CONNECTION_ERR = 3
    const val ABORTED_ERR = 4
    const val NOT_MODIFIED_ERR = 5

    const val DOWNLOAD_BUFFER_SIZE = 32768
    const val MIN_PROGRESS_INTERVAL_MS = 500L

    /**
     * Running requests by object id, so they can be cancelled on abort.
     */
    val activeRequests = ConcurrentHashMap<String, UrlRequest>()

    fun addHeaders(builder: UrlRequest.Builder, json: JSONObject) {
      // A non-string value raises JSONException, which ends the loop. Headers added before it stay
      // on the builder.
      try {
        for (headerName in json.keys()) {
          val headerName = headerName.toString()
          // A header may be a JSON array, which adds one header per element under the same name,
          // or a single string, which is wrapped into a one-element array. For example,
          // {"Accept":["a","b"]} adds Accept twice.
          val headerValues = json.optJSONArray(headerName) ?: JSONArray().also { jva ->
            // only string values in JSON - wrapping to list
            jva.put(json.getString(headerName))
          }
          for (j in 0 until headerValues.length()) {
            builder.addHeader(headerName, headerValues.getString(j))
          }
        }
      } catch (_: JSONException) {
      }
    }

    /** returns string value from JSON array, or [defaultValue] when missing or "null" */
    fun optStringOr(array: JSONArray, index: Int, defaultValue: String): String {
      // Past the end of the array, a missing value or the literal text "null" all give
      // defaultValue.
      return if (array.length() > index) array.optString(index, null)
        ?.takeIf { "null" != it }
        ?: defaultValue else defaultValue
    }

    class TransferError(var source: String, var target: String) {

      // default error code until the transfer sets another one
      var code = 2
      var body: String? = null
      var httpStatus: Int? = null
      var exception: Throwable? = null

      /**
       * Throws only CancellationException.
       * Other errors are printed to log and ignored.
       */
      @Throws(CancellationException::class)
      fun toJson(): JSONObject {
        val json = JSONObject()
        try {
          json.put("code", code)
          json.put("source", source)
          json.put("target", target)
          body?.run {
            json.put("body", this)
          }
          httpStatus?.run {
            json.put("http_status", this)
          }
          exception?.run {
            json.put(
              "exception",
              this.message
                ?.takeIf { 0 < it.length }
                ?: this.toString()
            )
          }
        } catch (e: CancellationException) {
          // Cancellation is rethrown so that coroutine cancellation still propagates. Any other
          // error only leaves fields out of the JSON.
          throw e
        } catch (e: Throwable) {
          Log.w(TAG, e.message ?: e.javaClass.name)
        }
        return json
      }
    }
  }

  @Throws(JSONException::class)
  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {

    when (action) {
      "upload", "download" -> {
        val source = args.getString(0)
        val target = args.getString(1)

        if ("upload" == action) {
          // The same object goes to both the exception handler and the task, so whichever reports
          // sees the code and status set so far.
          val transferState = TransferError(source, target)
          launchInBackground(
            exceptionHandler = UploadExceptionHandler(
              transferError = transferState,
              callbackContext = callbackContext
            )
          ) {
            UploadTask(
              callbackContext = callbackContext,
              transferError = transferState,
              fileTransfer = this@FileTransfer,
              source = source,
              target = target,
              args = args
            ).run()
          }

        } else {
          val transferError = TransferError(source, target)
          launchInBackground(
            exceptionHandler = DownloadExceptionHandler(
              transferError = transferError,
              callbackContext = callbackContext
            )
          ) {
            DownloadTask(
              callbackContext = callbackContext,
              transferError = transferError,
              fileTransfer = this@FileTransfer,
              source = source,
              target = target,
              args = args
            ).run()
          }
        }
        return true
      }

      "abort" -> {
        val objectId = args.getString(0)
        // An unknown or finished id gives null, and success is still reported. Cancelling makes
        // the callback report ABORTED_ERR, unless it has already finished.
        activeRequests.remove(objectId)
          ?.run { cancel() }
        callbackContext.success()
        return true
      }

      else -> return false
    }
  }

  /**
   * Writes HTTP response body to a file.
   *
   * Progress is reported every [MIN_PROGRESS_INTERVAL_MS] ms while the transfer runs.
   *
   * @param callbackContext Cordova for progress and response callbacks
   * @param file local destination for the downloaded bytes
   * @param transferError mutable summary filled in on failure
   * @param onComplete called with the file on success or with [transferError] on failure
   */
  internal class DownloadCallback(
    name: String,
    private val callbackContext: CallbackContext,
    private val file: File,
    private val transferError: TransferError,
    private val onComplete: (File?, TransferError?) -> Unit
  ) : UrlRequest.Callback() {

    // uptime when progress was last reported (in ms)
    private var lastReportTime: Long = 0L

    // download progress, total unknown (-1) until the response starts
    private val progress = ProgressCounter(-1L)

    /**
     * These are assigned only in onResponseStarted. Every use is guarded by state >= 1.
     */
    private lateinit var outputChannel: FileChannel
    private lateinit var outputStream: FileOutputStream

    // 0 - before request started (wait for response)
    // 1 - was reading, must be closed and cleaned on failure
    // 2 - completed, failed or cancelled
    private var state = 0

    override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
      info.url
      request.followRedirect()
    }

    override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
      info.httpStatusCode
      info.httpStatusText
      val responseStatus = info.httpStatusCode.also {
        transferError.httpStatus = it
      }
      if (400 <= responseStatus && responseStatus < 500) {
        // finish runs before cancel so that state is already 2 when onCanceled arrives. The status
        // set here is then kept instead of being replaced by ABORTED_ERR.
        finish(status = if (404 == responseStatus) FILE_NOT_FOUND_ERR else CONNECTION_ERR)
        request.cancel()
        return
      }
      if (500 <= responseStatus && responseStatus < 600) {
        finish(status = CONNECTION_ERR)
        request.cancel()
        return
      }

      // The mkdirs result is ignored. If the directory is still missing, FileOutputStream throws.
      file.parentFile?.also { it.mkdirs() }
      outputStream = FileOutputStream(file)
      outputChannel = outputStream.channel
      state = 1

      // Only the first Content-Length value is used. A missing, empty or non-numeric value gives
      // -1, while "1024" gives 1024.
      progress.total = info.allHeaders["Content-Length"]
        ?.takeIf { it.isNotEmpty() }
        ?.let {
          val raw = it[0] ?: ""
          if (0 < raw.length) {
            try {
              raw.toLong()
            } catch (e: NumberFormatException) {
              Log.e(TAG, "Unexpected Content-Length [$raw]")
              -1L
            }
          } else -1L
        } ?: -1L

      // One direct buffer is reused for every read of this request.
      val byteBuffer = ByteBuffer.allocateDirect(DOWNLOAD_BUFFER_SIZE)
      request.read(byteBuffer)
    }

    override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
      // After finish, incoming data is dropped and no further read is requested.
      if (state != 1) {
        return
      }
      // Cronet leaves the position after the written bytes. flip exposes them for writing out, and
      // clear readies the buffer for the next read.
      byteBuffer.flip()
      outputChannel.write(byteBuffer)

      progress.received = info.receivedByteCount

      val now = SystemClock.uptimeMillis()
      // Progress is reported at most once per 500 ms. Because lastReportTime starts at 0, the
      // first chunk is reported whenever uptime exceeds 500 ms.
      if (lastReportTime + MIN_PROGRESS_INTERVAL_MS < now) {
        lastReportTime = now
        val result = PluginResult(PluginResult.Status.OK, progress.toJson())
        result.keepCallback = true
        callbackContext.sendPluginResult(result)
      }
      byteBuffer.clear()
      request.read(byteBuffer)
    }

    override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
      if (1 != state) {
        // not reading: never started or already finished
        return
      }
      info.httpStatusCode
      info.httpStatusText

      // 304 Not Modified is reported as NOT_MODIFIED_ERR
      if (304 == info.httpStatusCode) {
        // state is 1 here, so finish also closes and deletes the file written so far.
        finish(status = NOT_MODIFIED_ERR)
      } else {
        if (state < 2) {
          if (state >= 1) {
            // The stream is closed before onComplete, so the file is complete on disk when the
            // caller gets it.
            outputStream.close()
          }
          onComplete(file, null)
          state = 2
        }
      }
    }

    override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
      // The cause is unwrapped so that an underlying FileNotFoundException maps to
      // FILE_NOT_FOUND_ERR.
      val exception = error.cause ?: error
      exception.message
      finish(
        status = if (exception is FileNotFoundException) {
          FILE_NOT_FOUND_ERR
        } else {
          CONNECTION_ERR
        },
        exception = exception
      )
    }

    override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
      finish(status = ABORTED_ERR)
    }

    /**
     * Reports the failure once: closes and deletes a partly written file,
     * then stores [status] and [exception] in the transfer error.
     */
    fun finish(status: Int, exception: Throwable? = null) {
      if (state == 2) {
        return
      }
      if (state >= 1) {
        outputStream.close()
        // A failed or aborted download leaves no truncated file behind.
        file.delete()
      }
      transferError.also {
        it.code = status
        it.exception = exception
      }
      onComplete(null, transferError)
      state = 2
    }
  }

  /**
   * Streams a local file as the request body, between header and trailer bytes.
   *
   * Progress is reported every [MIN_PROGRESS_INTERVAL_MS] ms while the transfer runs.
   *
   * @param callbackContext Cordova for progress and response callbacks
   * @param readResult resolved input stream and byte length for the file being uploaded
   * @param headerBytes bytes sent before the file content
   * @param trailerBytes bytes sent after the file content
   * @param lengthKnown when `true`, the length is reported as unknown and the body is sent chunked
   */
  internal class UploadProvider(
    name: String,
    private val callbackContext: CallbackContext,
    private val readResult: ResourceResponse,
    private val headerBytes: ByteArray,
    private val trailerBytes: ByteArray,
    private val lengthKnown: Boolean
  ) : UploadDataProvider() {

    /**
     * The channel is used when the resource provides one. Otherwise the stream is wrapped.
     */
    private val channel = readResult.channel ?: Channels.newChannel(readResult.stream)
    val progress = ProgressCounter(readResult.length)

    private var headerRemaining = headerBytes.size
    private var trailerRemaining = trailerBytes.size
    private var uploadDone = false

    // uptime when progress was last reported (in ms)
    private var lastReportTime: Long = 0

    override fun close() {
      super.close()
      readResult.close()
    }

    override fun getLength(): Long {
      return if (lengthKnown
        || readResult.length < 0 // is unknown (-1)
      ) {
        // unknown length: the body is sent chunked
        -1L
      } else headerBytes.size + readResult.length + trailerBytes.size
    }

    /**
     * The buffer is filled in three phases: header, file, trailer. One call can hold bytes from
     * more than one phase, e.g. a 200-byte header followed by file bytes up to the buffer's end.
     */
    override fun read(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer) {
      try {

        if (headerRemaining > 0) {
          val n = min(headerRemaining, byteBuffer.remaining())
          // The offset resumes the header where the previous call stopped.
          byteBuffer.put(headerBytes, headerBytes.size - headerRemaining, n)
          headerRemaining -= n
          progress.received += n.toLong()
        }

        if (headerRemaining <= 0 && !uploadDone) {
          val n = channel.read(byteBuffer)
          // A read of -1 marks the end of the file. A read of 0 is counted and the next call tries
          // again.
          if (n >= 0) {
            progress.received += n.toLong()
          } else {
            uploadDone = true
          }
        }

        var completed = false
        // The trailer starts in the same call that sees the end of the file, if buffer space
        // remains.
        if (uploadDone) {
          val remaining = byteBuffer.remaining()
          if (remaining > 0) {
            val n = min(trailerRemaining, remaining)
            byteBuffer.put(trailerBytes, trailerBytes.size - trailerRemaining, n)
            trailerRemaining -= n
            progress.received += n.toLong()
          }
          if (trailerRemaining <= 0) {
            completed = true
          }
        }
        // The last-chunk flag is passed only when the body is sent chunked and the trailer is fully
        // written.
        uploadDataSink.onReadSucceeded(
          (lengthKnown || readResult.length < 0) && completed
        )

        val now = SystemClock.uptimeMillis()
        if (lastReportTime + MIN_PROGRESS_INTERVAL_MS < now) {
          lastReportTime = now
          val result = PluginResult(PluginResult.Status.OK, progress.toJson())
          result.keepCallback = true
          callbackContext.sendPluginResult(result)
        }
      } catch (e: Exception) {
        e.message
        // Any failure while filling the buffer is handed to Cronet, which fails the request.
        uploadDataSink.onReadError(e)
      }
    }

    override fun rewind(uploadDataSink: UploadDataSink) {
      // Unsupported
      uploadDataSink.onRewindError(
        UnsupportedOperationException("Rewind not supported")
      )
    }
  }

  /**
   * Collects the response body of an upload.
   */
  internal class BodyCallback(
    name: String,
    private val lengthSupplier: () -> Long,
    private val transferError: TransferError,
    private val onComplete: (HttpResult?, TransferError?) -> Unit
  ) : UrlRequest.Callback() {

    /**
     * Ensures onComplete runs once, whichever callback comes first.
     */
    private var done = false

    private val bytesReceived = ByteArrayOutputStream()
    private val channel = Channels.newChannel(bytesReceived)

    override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
      info.url
      val responseStatus = info.httpStatusCode
      if (responseStatus != 307
        && responseStatus != 308
      ) {
        request.followRedirect()
      } else {
        // 307 and 308 redirects are not followed
        finish(status = CONNECTION_ERR)
        request.cancel()
      }
    }

    override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
      info.httpStatusCode
      info.httpStatusText

      val responseStatus = info.httpStatusCode.also {
        transferError.httpStatus = it
      }

      if (400 <= responseStatus && responseStatus < 500) {
        finish(status = if (404 == responseStatus) FILE_NOT_FOUND_ERR else CONNECTION_ERR)
        request.cancel()
        return
      }

      if (500 <= responseStatus && responseStatus < 600) {
        finish(status = CONNECTION_ERR)
        request.cancel()
        return
      }
      // other statuses: read the body
      val byteBuffer = ByteBuffer.allocateDirect(DOWNLOAD_BUFFER_SIZE)
      request.read(byteBuffer)
    }

    override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
      byteBuffer.flip()
      try {
        channel.write(byteBuffer)
      } catch (ioe: IOException) {
        // ignored
      }
      byteBuffer.clear()
      request.read(byteBuffer)
    }

    override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
      info.httpStatusCode
      info.httpStatusText
      // The length is read when the response succeeds, after the whole body was sent.
      val totalResponseLength = lengthSupplier()
      val responseStatus = info.httpStatusCode
      // Kotlin's String(ByteArray) decodes the collected body as UTF-8.
      val strResponse = String(bytesReceived.toByteArray())
      val result = HttpResult(
        responseStatus, totalResponseLength, strResponse
      )
      if (!done) {
        onComplete(result, null)
        done = true
      }
    }

    override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
      val exception = error.cause ?: error
      exception.message
      finish(
        status = if (exception is FileNotFoundException) {
          FILE_NOT_FOUND_ERR
        } else {
          CONNECTION_ERR
        },
        exception = exception
      )
    }

    override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
      finish(status = ABORTED_ERR)
    }

    /**
     * Reports the failure once, storing [status], [exception] and the received body
     * in the transfer error.
     */
    fun finish(status: Int, exception: Throwable? = null) {
      if (done) {
        return
      }
      transferError.also {
        it.code = status
        it.exception = exception
        // This holds only the body bytes that arrived before the failure. For a 4xx or 5xx status
        // it is empty, because finish runs before any read.
        it.body = String(bytesReceived.toByteArray())
      }
      onComplete(null, transferError)
      done = true
    }
  }
}
