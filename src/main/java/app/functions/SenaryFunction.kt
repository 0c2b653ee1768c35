package app.functions

/**
 * Stands in for a lambda with six parameters.
 */
interface SenaryFunction<P1,P2,P3,P4,P5,P6,R> : Function<R> {
}
