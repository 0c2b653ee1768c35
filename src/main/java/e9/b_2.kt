/*
 * Implements a_2 with swapped names: b() returns a, a() returns b, d() returns c, and c() returns
 * d.
 */
package e9

public class b_2<Q>(
	val a: Any?, val b: (Any?, c_2<*>, Any?) -> Unit,
	val c: (Any?, Any?, Any?) -> Any?
):a_2<Q> {

	/**
	 * This field is always null, so c() never yields a function.
	 */
	val d: ((c_2<*>, Any?, Any?) -> (Throwable) -> Unit)? = null

	public override fun b(): Any? = a
	public override fun a(): (Any?, c_2<*>, Any?) -> Unit = b
	public override fun d(): (Any?, Any?, Any?) -> Any? = c
	public override fun c(): ((c_2<*>, Any?, Any?) -> (Throwable) -> Unit)? = d
}
