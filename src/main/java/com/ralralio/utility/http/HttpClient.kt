package com.ralralio.utility.http

import android.content.Context
import android.util.Log
import app.common.EmptyCollector
import app.cronet.ByteArrayCollector
import app.cronet.ByteArrayUploadProvider
import app.cronet.CronetStreamCallback
import app.cronet.DiscardingCollector
import app.cronet.FileUploadProvider
import app.cronet.HttpResponse
import app.cronet.ProgressFileReceiver
import com.google.android.gms.net.CronetProviderInstaller
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.chromium.net.CronetEngine
import org.chromium.net.NetworkException
import org.chromium.net.UploadDataProvider
import org.chromium.net.UrlRequest
import java.io.File
import java.io.OutputStream
import java.io.Serializable
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class HttpClient(context: Context) {
    companion object {
        private val defaultExecutor = lazy {
            // This pool is shared by every HttpClient. Its core size is 0, so no thread is kept
            // alive once threads have been idle for 60 s.
            ThreadPoolExecutor(0, 20, 60, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>())
        }

        private var instance: HttpClient? = null

        fun getInstance(context: Context): HttpClient {
            // The lock is the companion object. Only the application context is stored, and the
            // context passed on later calls is ignored.
            synchronized(HttpClient) {
                if (instance == null) {
                    instance = HttpClient(context = context.applicationContext)
                }
                return instance!!
            }
        }

        fun getClient(context: Context) = getInstance(context)
        fun create(context: Context) = getInstance(context)
        fun instance(context: Context) = getInstance(context)

        private fun sendRequest(
            client: HttpClient,
            builder: CronetEngine,
            url: String,
            method: String,
            body: Any?,
            block: (((String, String) -> Unit) -> Unit)?,
            callback: CronetStreamCallback<*>,
            cont: CancellableContinuation<*>
        ) {
            val engineBuilder = builder.newUrlRequestBuilder(url, callback, client.executor)
            engineBuilder.setHttpMethod(method)
            // The caller's block receives an adder and must call it synchronously; headers added
            // later are ignored.
            if (block != null) block { name, value -> engineBuilder.addHeader(name, value) }
            if (body != null) {
                // Only ByteArray and File bodies are accepted. Any other Serializable throws
                // before the request is built, so nothing is sent.
                val provider = when (body) {
                    is ByteArray -> ByteArrayUploadProvider(body)
                    is File -> FileUploadProvider(body)
                    else -> throw IllegalArgumentException("${body::class.java.name} is not supported as post content")
                }
                engineBuilder.setUploadDataProvider(provider, client.executor)
            }
            val req = engineBuilder.build()
            // This is registered before start(), so a cancellation that arrives during startup
            // still reaches the request. Requests that have already finished are not cancelled.
            cont.invokeOnCancellation { if (!req.isDone) req.cancel() }
            req.start()
        }
    }

    private val executor = defaultExecutor.value
    /**
     * Every request suspends until the provider installation completes. The engine is built on
     * completion whether the installation succeeded or failed.
     */
    private val engine = CompletableDeferred<CronetEngine>().also { deferred ->
        // The engine is built once the Cronet provider installation has finished
        CronetProviderInstaller.installProvider(context).addOnCompleteListener {
            // Without any Cronet provider the build throws: requests then fail instead of waiting
            try {
                deferred.complete(
                    CronetEngine.Builder(context)
                        .build()
                )
            } catch (e: RuntimeException) {
                deferred.completeExceptionally(e)
            }
        }
    }
    private val cacheDir = context.cacheDir

    /**
     * Sends a GET request to the given [url].
     *
     * @param url
     * The URL to fetch
     * @param block
     * Allows to set headers on the request
     * @return
     * A [HttpResponse] object, which allows to read the bytes of the retrieved body.
     */
    suspend fun get(
        url: String,
        block: (((String, String) -> Unit) -> Unit)? = null,
    ): HttpResponse<ByteArray> {
        val engine = engine.await()
        return suspendCancellableCoroutine {
            sendRequest(
                this,
                engine,
                url,
                "GET",
                null,
                block,
                CronetStreamCallback(ByteArrayCollector(), it, false),
                it
            )
        }
    }

    /**
     * Sends a GET request and writes the result to a file.
     *
     * @param url
     * The URL to fetch
     * @param name
     * The suffix of the temporary file created for writing the response to disk
     * @param onProgress
     * A callback function to retrieve progress information.
     * @param length
     * The length of the file being retrieved, used for the progress information. If it is not
     * specified, `-1` is passed on.
     * @param block
     * Allows to set headers on the request
     * @return
     * A [HttpResponse] object, which allows to read the retrieved body.
     */
    suspend fun getAsFile(
        url: String,
        name: String,
        onProgress: ((Long, Long) -> Unit)?,
        length: Long?,
        block: (((String, String) -> Unit) -> Unit)? = null,
    ): HttpResponse<File> {
        val engine = engine.await()
        return suspendCancellableCoroutine {
            // The file is created before the request starts. It gets the prefix "tmp", the given
            // name as its suffix, and lives in the cache directory captured at construction.
            val file = File.createTempFile("tmp", name, cacheDir)
            val collector = if (onProgress != null) {
                // A missing length is reported to onProgress as -1.
                ProgressFileReceiver(file, onProgress, length ?: -1)
            } else {
                FileReceiver(file)
            }
            sendRequest(this, engine, url, "GET", null, block, CronetStreamCallback(collector, it, false), it)
        }
    }

    /**
     * Downloads a file like [getAsFile] and waits for its body. On a recoverable network error the
     * download is retried every 10 seconds, for at most ten attempts in total.
     *
     * Also see [getAsFile]
     */
    suspend fun downloadFileWithRetry(
        url: String,
        name: String,
        onProgress: ((Long, Long) -> Unit)?,
        length: Long?,
        block: (((String, String) -> Unit) -> Unit)? = null,
    ): File {
        var retries = 10

        while (true) {
            try {
                // Each attempt creates a new temp file. use closes the response only after the
                // body has been fully awaited.
                val file = File.createTempFile("tmp", name, cacheDir)
                try {
                    return getIntoTempFile(url, file, onProgress, length, block).use {
                        it.ensureSuccess()
                        it.awaitBody()!!
                    }
                } catch (ex: Throwable) {
                    // A failed attempt must not leave its partial file behind
                    file.delete()
                    throw ex
                }
            } // If this is a recoverable error, we just log it and retry in 10 seconds
            catch (ex: NetworkException) {
                // Only this exact pair of error codes counts as recoverable. Any other
                // NetworkException is rethrown at once, and failures of other types, such as those
                // from ensureSuccess, are never retried.
                val isRecoverable = ex.errorCode == 11
                        && ex.cronetInternalErrorCode == -107
                if (!isRecoverable) throw ex // Not recoverable
                // The counter is decremented before the check, so there are ten attempts in total
                // and the tenth failure is rethrown without a further delay.
                if (--retries <= 0) throw ex
                Log.w("HttpClient", (ex.message ?: ex::class.java.name) + "\nRetrying in 10s...")
                delay(10000)
            }
        }
    }

    private suspend fun getIntoTempFile(
        url: String,
        file: File,
        onProgress: ((Long, Long) -> Unit)?,
        length: Long?,
        block: (((String, String) -> Unit) -> Unit)?,
    ): HttpResponse<File> {
        val engine = engine.await()
        return suspendCancellableCoroutine {
            val collector = if (onProgress != null) {
                ProgressFileReceiver(file, onProgress, length ?: -1)
            } else {
                FileReceiver(file)
            }
            sendRequest(this, engine, url, "GET", null, block, CronetStreamCallback(collector, it, false), it)
        }
    }

    /**
     * Sends a GET request and writes the result to an already created file.
     *
     * @param url
     * The URL to fetch
     * @param file
     * The file to write the response to.
     * @param block
     * Allows to set headers on the request
     */
    suspend fun getIntoFile(
        url: String,
        file: File,
        block: (((String, String) -> Unit) -> Unit)? = null,
    ) {
        val engine = engine.await()
        suspendCancellableCoroutine<HttpResponse<File>> {
            sendRequest(
                this,
                engine,
                url,
                "GET",
                null,
                block,
                CronetStreamCallback(FileReceiver(file), it, true),
                it
            )
        }.use {
            // Throwable also covers CancellationException, so a cancelled download deletes the
            // partial file too.
            try {
                it.awaitBody()
            } catch (ex: Throwable) {
                // If writing the response to the file failed, make sure to delete the file
                file.delete()
                throw ex
            }
        }
    }

    suspend fun getIntoStream(
        url: String,
        stream: OutputStream,
        block: (((String, String) -> Unit) -> Unit)? = null,
    ) {
        val engine = engine.await()
        suspendCancellableCoroutine<HttpResponse<Unit>> {
            sendRequest(
                this,
                engine,
                url,
                "GET",
                null,
                block,
                CronetStreamCallback(DiscardingCollector(stream), it, true),
                it
            )
        }.use {
            // The stream is neither closed nor flushed here; the caller still owns it.
            it.awaitBody()
        }
    }

    suspend fun getAsync(
        url: String,
        callback: UrlRequest.Callback,
        block: UrlRequest.Builder.() -> Unit
    ): UrlRequest {
        // The returned request is not tied to coroutine cancellation. The caller must cancel it
        // through the returned UrlRequest or handle it in the callback.
        val builder = engine.await().newUrlRequestBuilder(url, callback, executor)
        builder.setHttpMethod("GET")
        // The block runs after the method is set, so it can override the method and add headers.
        block(builder)
        return builder.build().apply { start() }
    }

    suspend fun head(
        url: String,
        block: (((String, String) -> Unit) -> Unit)? = null,
    ): HttpResponse<Unit> {
        val engine = engine.await()
        return suspendCancellableCoroutine {
            sendRequest(
                this,
                engine,
                url,
                "HEAD",
                null,
                block,
                CronetStreamCallback(EmptyCollector(), it, false),
                it
            )
        }
    }

    /**
     * Sends a POST request to the given [url].
     *
     * @param url
     * The URL to fetch
     * @param body
     * The body data to send. This must be a [ByteArray] or a [File]. If the parameter is a File,
     * the entire contents of the file will be sent as the post body.
     * @param block
     * Allows to set headers on the request
     * @return
     * A [HttpResponse] object, which allows to read the bytes of the retrieved body.
     */
    suspend fun post(
        url: String,
        body: Serializable,
        block: (((String, String) -> Unit) -> Unit)? = null
    ): HttpResponse<ByteArray> {
        val engine = engine.await()
        return suspendCancellableCoroutine {
            sendRequest(
                this,
                engine,
                url,
                "POST",
                body,
                block,
                CronetStreamCallback(ByteArrayCollector(), it, false),
                it
            )
        }
    }

    suspend fun postAsync(
        url: String,
        provider: UploadDataProvider,
        callback: UrlRequest.Callback,
        block: UrlRequest.Builder.() -> Unit
    ): UrlRequest {
        val builder = engine.await().newUrlRequestBuilder(url, callback, executor)
        builder.setHttpMethod("POST")
        // The provider is set before block runs, so the block can replace it.
        builder.setUploadDataProvider(provider, executor)
        block(builder)
        return builder.build().apply { start() }
    }
}
