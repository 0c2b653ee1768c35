/*
 * Wraps one callback id and a sender function. Every result goes through sendPluginResult, which
 * decides under a lock whether the page may still receive it and then passes the id and the result
 * to the sender.
 */
package com.ralralio.cordova

import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's callback for one exec call. Once a result without keepCallback has gone, later
 * results are dropped, as the page's callback is gone.
 */
class CallbackContext(val callbackId: String, private val sender: (String, PluginResult) -> Unit) {
    var isFinished = false
        private set

    fun sendPluginResult(pluginResult: PluginResult) {
        synchronized(this) {
            if (isFinished) return
            // The check and the set happen together under the lock, so if two final results race
            // from different threads, only one reaches the sender.
            isFinished = !pluginResult.keepCallback
        }
        sender(callbackId, pluginResult)
    }

    fun sendResult(pluginResult: PluginResult) = sendPluginResult(pluginResult)
    /**
     * An Int here goes out as an OK result, the same as success(Int).
     */
    fun sendResult(message: Int) = success(message)

    fun success() = sendPluginResult(PluginResult(PluginResult.Status.OK))
    fun success(message: String) = sendPluginResult(PluginResult(PluginResult.Status.OK, message))
    fun success(message: Int) = sendPluginResult(PluginResult(PluginResult.Status.OK, message))
    fun success(message: JSONObject) = sendPluginResult(PluginResult(PluginResult.Status.OK, message))
    fun success(message: JSONArray) = sendPluginResult(PluginResult(PluginResult.Status.OK, message))

    fun error(message: String) = sendPluginResult(PluginResult(PluginResult.Status.ERROR, message))
    fun error(code: Int) = sendPluginResult(PluginResult(PluginResult.Status.ERROR, code))
}
