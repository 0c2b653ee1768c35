package app.functions

import java.io.File
import java.util.Date

/**
 * Stands in for a lambda with four parameters.
 */
interface QuaternaryFunction<P1,P2,P3,P4,R> : Function<R> {
    fun applyQuaternary(one: File, two: File, three: Date, four: Any?): Any?
}
