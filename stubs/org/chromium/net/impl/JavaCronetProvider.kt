/*
 * Stand-in for a Cronet engine (the native or Play-services one, which no JVM host has): the
 * fallback provider that CronetProvider looks up by this class name (the fallback jar is not
 * served), whose requests run over java.net.HttpURLConnection. Only the members the app calls
 * do work.
 */
package org.chromium.net.impl

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.AbstractMap
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.chromium.net.ApiVersion
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.CronetProvider
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.NetworkException
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

class JavaCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder(): CronetEngine.Builder = ExperimentalCronetEngine.Builder(EngineBuilder())
    override fun getName(): String = PROVIDER_NAME_FALLBACK
    override fun getVersion(): String = ApiVersion.getCronetVersion()
    override fun isEnabled(): Boolean = true
}

private class EngineBuilder : ICronetEngineBuilder() {
    /**
     * Every option here is ignored: no pinning, cache, QUIC or HTTP/2. Requests carry the user
     * agent of HttpURLConnection, not the one set.
     */
    override fun addPublicKeyPins(host: String, pins: Set<ByteArray>, subdomains: Boolean, expiration: Date) = this
    override fun addQuicHint(host: String, port: Int, alternatePort: Int) = this
    override fun enableHttp2(value: Boolean) = this
    override fun enableHttpCache(cacheMode: Int, maxSize: Long) = this
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = this
    override fun enableQuic(value: Boolean) = this
    override fun enableSdch(value: Boolean) = this
    override fun setExperimentalOptions(options: String?) = this
    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader) = this
    override fun setStoragePath(value: String) = this
    override fun setUserAgent(userAgent: String) = this
    override fun getDefaultUserAgent(): String = "UrlConnectionCronet"
    override fun build(): ExperimentalCronetEngine = UrlConnectionEngine()
}

private class UrlConnectionEngine : ExperimentalCronetEngine() {
    override fun getVersionString(): String = "UrlConnectionCronet/" + ApiVersion.getCronetVersion()
    override fun shutdown() = Unit
    override fun startNetLogToFile(fileName: String, logAll: Boolean) = Unit
    override fun stopNetLog() = Unit
    override fun getGlobalMetricsDeltas(): ByteArray = ByteArray(0)
    /**
     * This gives the JVM's own connection, not one that runs through Cronet.
     */
    override fun openConnection(url: URL): URLConnection = url.openConnection()
    override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory =
        throw UnsupportedOperationException("not in the stand-in")
    override fun newBidirectionalStreamBuilder(
        url: String, callback: BidirectionalStream.Callback, executor: Executor
    ): ExperimentalBidirectionalStream.Builder = throw UnsupportedOperationException("not in the stand-in")
    override fun newUrlRequestBuilder(
        url: String, callback: UrlRequest.Callback, executor: Executor
    ): ExperimentalUrlRequest.Builder = RequestBuilder(url, callback, executor)
}

private class RequestBuilder(
    val url: String, val callback: UrlRequest.Callback, val executor: Executor
) : ExperimentalUrlRequest.Builder() {
    var method = "GET"
    val headers = ArrayList<Pair<String, String>>()
    var upload: Pair<UploadDataProvider, Executor>? = null

    override fun setHttpMethod(method: String) = apply { this.method = method }
    override fun addHeader(header: String, value: String) = apply { headers.add(header to value) }
    override fun disableCache() = this
    override fun setPriority(priority: Int) = this
    override fun setUploadDataProvider(provider: UploadDataProvider, executor: Executor) =
        apply { upload = provider to executor }
    override fun allowDirectExecutor() = this
    override fun build(): ExperimentalUrlRequest = Request(this)
}

private class StandInNetworkException(message: String, cause: Throwable?, private val code: Int) :
    NetworkException(message, cause) {
    override fun getErrorCode() = code
    override fun getCronetInternalErrorCode() = 0
    /**
     * The error is never marked retryable, whatever its code.
     */
    override fun immediatelyRetryable() = false
}

private class ResponseInfo(private val conn: HttpURLConnection, private val status: Int, private var received: Long) :
    UrlResponseInfo() {
    private val headerList = conn.headerFields.entries.filter { it.key != null }
        .flatMap { e -> e.value.map { AbstractMap.SimpleImmutableEntry(e.key, it) as Map.Entry<String, String> } }

    override fun getUrl(): String = conn.url.toString()
    override fun getUrlChain(): List<String> = listOf(url)
    override fun getHttpStatusCode(): Int = status
    override fun getHttpStatusText(): String = conn.responseMessage ?: ""
    override fun getAllHeadersAsList(): List<Map.Entry<String, String>> = headerList
    // Header names match without case, as in HTTP ("Content-Length" finds "Content-length")
    override fun getAllHeaders(): Map<String, List<String>> =
        headerList.groupByTo(java.util.TreeMap(String.CASE_INSENSITIVE_ORDER), { it.key }, { it.value })
    override fun wasCached(): Boolean = false
    override fun getNegotiatedProtocol(): String = "http/1.1"
    override fun getProxyServer(): String = ""
    override fun getReceivedByteCount(): Long = received
    fun addReceived(n: Int) { received += n }
}

private class Request(private val b: RequestBuilder) : ExperimentalUrlRequest() {
    @Volatile private var done = false
    private var conn: HttpURLConnection? = null
    private var info: ResponseInfo? = null
    private var body: InputStream? = null

    override fun start() = b.executor.execute {
        try {
            val c = URL(b.url).openConnection() as HttpURLConnection
            conn = c
            c.requestMethod = b.method
            // Redirects are followed inside HttpURLConnection, so onRedirectReceived is never
            // called. getUrlChain lists only the final URL.
            c.instanceFollowRedirects = true
            b.headers.forEach { c.addRequestProperty(it.first, it.second) }
            // The provider is read on the request's executor, not on the executor it was
            // registered with, and it is never asked to rewind.
            b.upload?.let { (provider, _) -> sendBody(c, provider) }
            val status = c.responseCode
            body = if (status >= 400) c.errorStream else c.inputStream
            info = ResponseInfo(c, status, 0)
            if (!done) b.callback.onResponseStarted(this, info)
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun sendBody(c: HttpURLConnection, provider: UploadDataProvider) {
        val signals = LinkedBlockingQueue<Any>()
        val sink = object : UploadDataSink() {
            override fun onReadSucceeded(finalChunk: Boolean) { signals.put(finalChunk) }
            override fun onReadError(exception: Exception) { signals.put(exception) }
            override fun onRewindSucceeded() { signals.put(false) }
            override fun onRewindError(exception: Exception) { signals.put(exception) }
        }
        val length = provider.length
        c.doOutput = true
        if (length >= 0) c.setFixedLengthStreamingMode(length) else c.setChunkedStreamingMode(0)
        provider.use {
            c.outputStream.use { out ->
                val buffer = ByteBuffer.allocate(16384)
                var sent = 0L
                while (length < 0 || sent < length) {
                    buffer.clear()
                    provider.read(sink, buffer)
                    val signal = signals.take()
                    if (signal is Exception) throw signal
                    buffer.flip()
                    if (buffer.remaining() == 0 && length >= 0) throw IOException("upload ended early")
                    sent += buffer.remaining()
                    out.write(buffer.array(), 0, buffer.remaining())
                    if (signal == true) break
                }
            }
        }
    }

    override fun read(buffer: ByteBuffer) = b.executor.execute {
        if (done) return@execute
        try {
            val chunk = ByteArray(buffer.remaining())
            val n = body?.read(chunk) ?: -1
            if (n < 0) {
                done = true
                conn?.disconnect()
                b.callback.onSucceeded(this, info)
            } else {
                buffer.put(chunk, 0, n)
                info?.addReceived(n)
                b.callback.onReadCompleted(this, info, buffer)
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(e: Exception) {
        if (done) return
        done = true
        conn?.disconnect()
        val code = when (e) {
            is UnknownHostException -> NetworkException.ERROR_HOSTNAME_NOT_RESOLVED
            is ConnectException -> NetworkException.ERROR_CONNECTION_REFUSED
            is SocketTimeoutException -> NetworkException.ERROR_TIMED_OUT
            else -> NetworkException.ERROR_OTHER
        }
        val error: CronetException = StandInNetworkException(e.message ?: e.javaClass.name, e, code)
        b.callback.onFailed(this, info, error)
    }

    /**
     * This does nothing, as no redirect is ever reported to follow.
     */
    override fun followRedirect() = Unit

    override fun cancel() {
        if (done) return
        done = true
        b.executor.execute {
            conn?.disconnect()
            b.callback.onCanceled(this, info)
        }
    }

    override fun isDone(): Boolean = done

    /**
     * Only IDLE or INVALID is reported, never the connecting or reading states that Cronet gives.
     */
    override fun getStatus(listener: UrlRequest.StatusListener) =
        listener.onStatus(if (done) UrlRequest.Status.INVALID else UrlRequest.Status.IDLE)
}
