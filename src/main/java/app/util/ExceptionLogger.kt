/*
 * Acts as a coroutine context element and exception handler that prints the stack trace of each
 * uncaught coroutine exception.
 */
package app.util

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ExceptionLogger(name: String): AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
	
	override fun handleException(context: CoroutineContext, exception: Throwable) {
		// The exception is reported with its stack trace
		exception.printStackTrace()
	}
}
