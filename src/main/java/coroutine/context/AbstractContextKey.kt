/*
 * Typed coroutine context key that records the top of its key chain: a base key that is itself an
 * AbstractContextKey passes on its own topmostKey, so for C over B over a plain key A, it is A.
 */
package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Key

abstract class AbstractContextKey<B : CoroutineContext.Element, E : B>(
    baseKey: Key<B>,
    private val safeCast: (element: CoroutineContext.Element) -> E?
) : Key<E> {
    internal val topmostKey: Key<*> = if (baseKey is AbstractContextKey<*, *>) baseKey.topmostKey else baseKey
}
