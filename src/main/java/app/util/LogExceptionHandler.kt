package app.util

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registered under the CoroutineExceptionHandler key so a coroutine context finds it. Uncaught
 * exceptions are logged as warnings and go no further.
 */
class LogExceptionHandler(val tag: String) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Logs the exception's message, or its class name when it has no message.
     *
     * @param context in which the exception was thrown
     * @param exception that occurred
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.w(tag, exception.message ?: exception.javaClass.name)
    }
}
