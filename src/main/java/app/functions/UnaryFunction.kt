package app.functions

/**
 * Stands in for a lambda with one parameter.
 */
interface UnaryFunction<P1,R> : Function<R> {
    fun applyUnary(one: P1): R
}
