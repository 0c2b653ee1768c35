/*
 * Declares a writer that is fed byte chunks and a total size, and whose result is awaited by
 * suspending.
 */
package app.cronet

import java.nio.ByteBuffer

public interface ChunkWriter<T> {
	public suspend fun awaitReady(): T?
	public fun write(data: ByteBuffer): Unit
	public fun setTotalBytes(total: Long): Unit
	public fun fail(e: Throwable?): Unit
	public fun cancel(): Unit
}
