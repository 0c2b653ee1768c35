/*
 * Bridges a Cronet request to a coroutine: Cronet calls back here, and this object is itself the
 * HttpResponse handed to the waiting continuation once the headers arrive. The header accessors
 * read the UrlResponseInfo saved in onResponseStarted, so before that they return empty values.
 * The body then flows through repeated read calls into the writer, and the writer's fail or cancel
 * ends what awaitBody waits on. A failure or cancel before the headers also resumes or cancels the
 * continuation, and each of these checks isActive first.
 */
package app.cronet

import com.ralralio.utility.http.HttpStatusException
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Hands the response to [cont] as soon as its headers arrive, then streams the body into
 * [writer]. With [failOnHttpError], a status outside 2xx fails the request instead, for callers
 * that never look at the status.
 */
public class CronetStreamCallback<T>(
	private val writer: ChunkWriter<T>,
	private val cont: CancellableContinuation<HttpResponse<T>>,
	private val failOnHttpError: Boolean
) : UrlRequest.Callback(), HttpResponse<T> {
	private var request: UrlRequest? = null
	private var info: UrlResponseInfo? = null

	override val url: String get() = info?.url ?: ""
	override val statusCode: Int get() = info?.httpStatusCode ?: 0
	override val statusMessage: String get() = info?.httpStatusText ?: ""

	override fun getHeader(name: String): String? =
		info?.allHeadersAsList?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

	override fun headers(): List<*> = info?.allHeadersAsList ?: emptyList<Any>()

	override fun getCacheControl(): List<String>? = getHeader("Cache-Control")
		?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }

	override suspend fun awaitBody(): T? = writer.awaitReady()

	override fun disconnect() {
		request?.let { if (!it.isDone) it.cancel() }
	}

	override fun close() = disconnect()

	override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
		request.followRedirect()
	}

	override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
		this.request = request
		this.info = info
		// A status outside 2xx fails both the writer and the caller. The request is cancelled, so
		// no body is read.
		if (failOnHttpError && info.httpStatusCode !in 200..299) {
			val e = HttpStatusException(info.httpStatusText ?: "", info.httpStatusCode)
			writer.fail(e)
			request.cancel()
			if (cont.isActive) cont.resumeWithException(e)
			return
		}
		getHeader("Content-Length")?.toLongOrNull()?.let { writer.setTotalBytes(it) }
		if (cont.isActive) cont.resume(this)
		// The first read starts the body. Each onReadCompleted reuses this 32768-byte direct
		// buffer for the next read.
		request.read(ByteBuffer.allocateDirect(32768))
	}

	override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
		// flip exposes the bytes just read to the writer, and clear readies the same buffer for
		// the next read.
		byteBuffer.flip()
		writer.write(byteBuffer)
		byteBuffer.clear()
		request.read(byteBuffer)
	}

	override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
		// fail(null) is the writer's success signal.
		writer.fail(null)
	}

	override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
		writer.fail(error)
		if (cont.isActive) cont.resumeWithException(error)
	}

	override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
		writer.cancel()
		if (cont.isActive) cont.cancel()
	}
}
