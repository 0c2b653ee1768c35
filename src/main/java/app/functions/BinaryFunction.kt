package app.functions

/**
 * Stands in for a lambda with two parameters.
 */
interface BinaryFunction<P1,P2, R> : Function<R> {
    fun applyBinary(one: P1, two: P2): R
}
