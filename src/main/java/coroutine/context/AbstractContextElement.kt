/*
 * Base coroutine context element whose key is the one given to its constructor.
 */
package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Key

abstract class AbstractContextElement(
    private val _key: Key<*>
): CoroutineContext.Element {

    override val key get() = _key
}
