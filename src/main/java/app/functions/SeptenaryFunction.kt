package app.functions

/**
 * Stands in for a lambda with seven parameters.
 */
interface SeptenaryFunction<P1,P2,P3,P4,P5,P6,P7,R> : Function<R> {
}
