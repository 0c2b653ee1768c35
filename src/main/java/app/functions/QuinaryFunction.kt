package app.functions

import app.cache.CacheHeaders
import java.io.IOException

/**
 * Stands in for a lambda with five parameters.
 */
interface QuinaryFunction<P1,P2,P3,P4,P5,R> : Function<R> {
    /**
     * Puts IOException in the JVM signature so Java callers must handle it.
     */
    @Throws(IOException::class)
    fun applyQuinary(one: String, two: String, three: String, four: CacheHeaders, five: Any?): Any?
}
