/*
 * Declares three methods, taking a job with an update, an update alone, or a c0_2.
 */
package e9

import kotlinx.coroutines.JobSupport
import z8.c0_2

public interface c_2<R> {
	public fun b(job: JobSupport?, proposedUpdate: Any?): Boolean
	public fun d(proposedUpdate: Any?)
	public fun a(selectInstance: c0_2?)
}
