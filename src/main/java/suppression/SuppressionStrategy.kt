/*
 * Attaches a suppressed exception to a cause by calling Throwable.addSuppressed through
 * reflection, and supplies Random instances; subclasses can override either. The reflective lookup
 * runs once, when AddSuppressedLookup is first accessed.
 */
package suppression

import java.lang.reflect.Method
import kotlin.random.Random
import random2.ThreadLocalRandomImpl

open class SuppressionStrategy {
    object AddSuppressedLookup {
        /**
         * Null when Throwable exposes no public addSuppressed taking one Throwable.
         */
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.let { throwableMethods ->
            val addSuppressed = throwableMethods.firstOrNull { method ->
                method.name == "addSuppressed"
                        && method.parameterTypes.let { paramTypes ->
                    paramTypes.size == 1
                            && paramTypes[0] == Throwable::class.java
                }
            }
            // The getSuppressed lookup result is not kept
            throwableMethods.firstOrNull { method -> method.name == "getSuppressed" }
            addSuppressed
        }
    }

    open fun suppress(cause: Throwable, exception: Throwable) {
        // When no method was found, nothing is attached.
        AddSuppressedLookup.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newRandom(): Random = ThreadLocalRandomImpl()
}
