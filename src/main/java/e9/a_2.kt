/*
 * Declares four accessors: one plain value and three function-typed members, one of them nullable.
 */
package e9

public interface a_2<Q> {
	public fun b(): Any?
	public fun a(): (Any?, c_2<*>, Any?) -> Unit
	public fun d(): (Any?, Any?, Any?) -> Any?
	public fun c(): ((c_2<*>, Any?, Any?) -> (Throwable) -> Unit)?
}
