/*
 * Declares a typed producer whose produce call takes no arguments and returns an R.
 */
package app.functions

interface NoArgFunction<R> : Function<R> {
    fun produce(): R
}
