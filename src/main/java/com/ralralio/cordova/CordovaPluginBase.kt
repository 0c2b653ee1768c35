/*
 * Base for plugins: execute parses the raw argument string into a JSONArray and returns whatever
 * the subclass's executeAction returns for it. launchInBackground starts a coroutine on the host's
 * executor with Dispatchers.IO. Any throwable from the block goes to the given handler or, when
 * none is given, to the global reporter and a warning log. The lifecycle hooks do nothing unless a
 * subclass overrides them.
 */
package com.ralralio.cordova

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

import cordova.webview.CordovaHost

import app.common.exceptionReporter

abstract class CordovaPluginBase(val cordova: CordovaHost) {
    fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // Malformed rawArgs makes the JSONArray constructor throw JSONException before
        // executeAction runs.
        return executeAction(action, JSONArray(rawArgs), callbackContext)
    }
    @Throws(JSONException::class)
    protected abstract fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean

    fun launchInBackground(
        exceptionHandler: ((Throwable) -> Unit)?,
        block: suspend CoroutineScope.() -> Unit
    ): Job =
        cordova.executor.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: Throwable) {
                if (exceptionHandler != null) exceptionHandler(e)
                else {
                    // Without a handler of its own, report globally and log the failure
                    exceptionReporter?.invoke(e)
                    Log.w("CordovaPlugin", "${javaClass.name}: ${e.message}")
                }
            }
        }

    /** Called once the plugin is created, before its first execute. */
    open fun initialize() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onDestroy() {}
    open fun onReset() {}
}
