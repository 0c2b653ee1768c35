/*
 * Describes a closeable HTTP response that exposes URL, status and headers, with a body of type T
 * awaited by suspending.
 */
package app.cronet

import java.io.Closeable

public interface HttpResponse<T>:Closeable {
	public val url: String
	public val statusCode: Int
	public val statusMessage: String
	public fun getHeader(name: String): String?
	public fun headers(): List<*>
	public fun getCacheControl(): List<String>?
	public suspend fun awaitBody(): T?
	public fun disconnect(): Unit
}
