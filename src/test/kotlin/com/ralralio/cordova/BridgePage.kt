package com.ralralio.cordova

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import androidx.appcompat.app.AppCompatActivity
import app.util.BackPressHandler
import cordova.webview.CordovaHost
import cordova.webview.PluginConfiguration
import cordova.webview.ResourceApiImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONException
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The page's side of the bridge for tests: a host in place of the form viewer, and exec calls as
 * cordova.js makes them, each answered through a CallbackContext that records what goes back.
 */
class BridgePage(
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get(),
) : CordovaHost {
    /** What checkPermissions grants; null grants everything asked. */
    var granted: Array<String>? = null
    /** What the next startActivityForResult returns, with the intent it was given. */
    var activityResult: (Intent) -> Pair<Int, Intent?> = { Activity.RESULT_CANCELED to null }
    val started = ArrayList<Intent>()
    val results = ArrayList<Pair<String, PluginResult>>()
    var exited = false
    private var nextId = 0

    val pluginManager by lazy {
        PluginManager(this, ResourceApiImpl(activity) { null }, PluginConfiguration(), { _, _, _ -> null })
    }

    /** The registry's plugin of the service, created and started as CordovaNative does on first use. */
    fun <T : CordovaPluginBase> plugin(service: String, create: (CordovaHost) -> T): T {
        @Suppress("UNCHECKED_CAST")
        return pluginManager.plugins.getOrPut(service) {
            create(this).also { it.initialize(); if (pluginManager.ready) it.onResume() }
        } as T
    }

    /** Calls the plugin as `_cordovaNative.exec(service, action, callbackId, args)` reaches it. */
    fun exec(plugin: CordovaPluginBase, action: String, vararg args: Any?): String {
        val id = "cb${++nextId}"
        val context = CallbackContext(id) { callbackId, result -> synchronized(results) { results += callbackId to result } }
        try {
            if (!plugin.execute(action, JSONArray(args).toString(), context))
                context.sendPluginResult(PluginResult(PluginResult.Status.INVALID_ACTION))
        } catch (e: JSONException) {
            context.sendPluginResult(PluginResult(PluginResult.Status.JSON_EXCEPTION))
        }
        return id
    }

    /** Waits for the first result of the call, running the main looper meanwhile. */
    fun resultOf(id: String, timeoutMs: Long = 5000): PluginResult {
        until(timeoutMs) { synchronized(results) { results.any { it.first == id } } }
        return synchronized(results) { results.first { it.first == id }.second }
    }

    /** Waits until the condition holds, running the main looper meanwhile. */
    fun until(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out")
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    /** Waits for the call's last result: one that does not keep the callback. */
    fun finalOf(id: String, timeoutMs: Long = 10000): PluginResult {
        until(timeoutMs) { synchronized(results) { results.any { it.first == id && !it.second.keepCallback } } }
        return synchronized(results) { results.first { it.first == id && !it.second.keepCallback }.second }
    }

    fun call(plugin: CordovaPluginBase, action: String, vararg args: Any?) = resultOf(exec(plugin, action, *args))

    override val executor: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override val hostActivity: Activity get() = activity
    override val tempFile: File get() = activity.cacheDir
    val intentListeners = LinkedHashMap<String, MutableList<(Intent) -> Unit>>()
    override fun addIntentListener(actions: Array<String>, callback: (Intent) -> Unit) {
        actions.forEach { intentListeners.getOrPut(it) { ArrayList() } += callback }
    }
    override fun setResultCallback(callback: (Intent) -> Unit) {
        intentListeners.values.forEach { it.remove(callback) }
    }

    /** An intent reaching the viewer as the system delivers it: a pause, the intent, a resume. */
    fun deliver(intent: Intent) {
        pluginManager.plugins.values.forEach { it.onPause() }
        intentListeners[intent.action]?.toList()?.forEach { it(intent) }
        pluginManager.plugins.values.forEach { it.onResume() }
    }
    override suspend fun startActivityForResult(intent: Intent): Pair<Int, Intent?> {
        started += intent
        return activityResult(intent)
    }
    override suspend fun checkPermissions(permissions: Array<String>, reasonRequired: Boolean, reason: Int) =
        granted ?: permissions
    override fun attachView(view: ViewGroup) {}
    override fun detachView(view: ViewGroup) {}
    override fun onConsoleMessage(cm: ConsoleMessage) {}
    override fun registerListener(listener: BackPressHandler) {}
    override fun unregisterListener(listener: BackPressHandler) {}
    override fun reset() {}
    override fun getFileUri(file: File): Uri = Uri.fromFile(file)
    override fun loadUrl(url: String) {}
    override fun exitApp() { exited = true }
}
