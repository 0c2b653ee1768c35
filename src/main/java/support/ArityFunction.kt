package support

/**
 * A function with known arity number.
 *
 * @param R the type of function's return value.
 */
public interface ArityFunction<out R> : j8.a_2<R> {
    /** Defines the number of arguments for this function. */
    public val arity: Int
}
