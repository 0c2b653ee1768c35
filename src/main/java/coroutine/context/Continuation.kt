/*
 * Minimal continuation contract: a coroutine context plus a resume call that takes an untyped
 * result.
 */
package coroutine.context

import kotlin.coroutines.CoroutineContext

interface Continuation<T> {

    val context: CoroutineContext

    fun resumeWith(result: Any?)
}
