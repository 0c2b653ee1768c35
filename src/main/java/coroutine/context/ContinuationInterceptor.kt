/*
 * Context element stored under its Key object. It maps a continuation through
 * interceptContinuation and offers releaseInterceptedContinuation as the matching release step.
 */
package coroutine.context

import c9.f_2
import kotlin.coroutines.CoroutineContext

interface ContinuationInterceptor: CoroutineContext.Element {
    companion object {
        const val c = 0
    }

    object Key: CoroutineContext.Key<ContinuationInterceptor>

    fun interceptContinuation(continuation: Continuation<*>): f_2

    fun releaseInterceptedContinuation(continuation: Continuation<*>)
}
