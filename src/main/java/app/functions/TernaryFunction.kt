package app.functions

/**
 * Stands in for a lambda with three parameters.
 */
interface TernaryFunction<P1,P2,P3,R> : Function<R> {
    fun applyTernary(one: P1, two: P2, three: P3): R
}
