/*
 * Collects a response body by copying each chunk into an OutputStream, and lets any number of
 * coroutines wait for it to end. The state pair and the waiter list are guarded by the object's
 * lock. Waiters are copied out under the lock and resumed outside it, so no continuation runs
 * while the lock is held.
 */
package app.cronet

import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Writes a response body into [stream]. Only the first fail() or cancel() takes effect:
 * fail(null) marks success and delivers [emptyValue], fail(e) delivers e.
 */
public abstract class OutputSink<T>(private val stream: OutputStream) : ChunkWriter<T> {
	/* 0: pending, 1: completed, 2: canceled */
	private var state: Pair<Int, Throwable?> = 0 to null
	/**
	 * Coroutines suspended in awaitReady while the state was pending.
	 */
	private val waiters = ArrayList<CancellableContinuation<T?>>()

	public abstract fun emptyValue(): T?

	public override fun setTotalBytes(total: Long): Unit = Unit

	public override fun write(data: ByteBuffer) {
		val bytes = ByteArray(data.remaining())
		data.get(bytes)
		stream.write(bytes)
	}

	public override fun fail(e: Throwable?) {
		synchronized(this) {
			if (state.first == 0) {
				state = 1 to e
				ArrayList(waiters)
			} else null
		}?.let { run ->
			if (e != null) run.forEach { it.resumeWithException(e) }
			else emptyValue().let { value -> run.forEach { it.resume(value) } }
		}
	}

	public override fun cancel() {
		synchronized(this) {
			if (state.first == 0) {
				state = 2 to null
				ArrayList(waiters)
			} else null
		}?.forEach { it.cancel() }
	}

	/**
	 * A caller that arrives after the end is answered at once from the stored state: with the
	 * error, with emptyValue, or with a cancel.
	 */
	public override suspend fun awaitReady(): T? = suspendCancellableCoroutine { continuation ->
		val done = synchronized(this) {
			if (state.first == 0) {
				waiters.add(continuation)
				null
			} else state
		}
		done?.let {
			when (it.first) {
				1 -> it.second?.let { e -> continuation.resumeWithException(e) }
					?: continuation.resume(emptyValue())
				else -> continuation.cancel(it.second)
			}
		}
	}
}
