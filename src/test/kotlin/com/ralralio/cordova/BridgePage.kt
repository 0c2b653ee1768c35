package com.ralralio.cordova

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.util.BackPressHandler
import cordova.webview.CordovaHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.lang.reflect.Constructor

/**
 * The page's side of the bridge for tests: a host in place of the form viewer, and exec calls made as
 * cordova.js makes them, through a real CordovaNative; the answers are read back from the scripts that it
 * sends to its WebView.
 */
class BridgePage(
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get(),
) : CordovaHost {
    /** What checkPermissions grants; null grants everything asked. */
    var granted: Array<String>? = null
    /** What the next startActivityForResult returns, with the intent it was given. */
    var activityResult: (Intent) -> Pair<Int, Intent?> = { Activity.RESULT_CANCELED to null }
    val started = ArrayList<Intent>()
    private val answers = ArrayList<Pair<String, PluginResult>>()
    /** The answers that have come back to the page so far, once the main looper has run the scripts already sent. */
    val results: List<Pair<String, PluginResult>>
        get() {
            ShadowLooper.idleMainLooper()
            return synchronized(answers) { answers.toList() }
        }
    var exited = false
    private var nextId = 0

    /** The page's WebView: it keeps the scripts sent to it and reads the callbacks among them. */
    inner class PageView : WebView(activity) {
        val scripts = ArrayList<String>()
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            synchronized(answers) { scripts += script; callbackOf(script)?.let { answers += it } }
        }
    }

    val webView by lazy { PageView() }
    val native by lazy { CordovaNative(this, webView, { null }, { _, _, _ -> null }) }

    val pluginManager: PluginManager by lazy {
        CordovaNative::class.java.getDeclaredField("pluginManager").apply { isAccessible = true }.get(native) as PluginManager
    }

    /** The registry's plugin of the service, created and started as CordovaNative does on first use. */
    fun <T : CordovaPluginBase> plugin(service: String, create: (CordovaHost) -> T): T {
        @Suppress("UNCHECKED_CAST")
        return pluginManager.plugins.getOrPut(service) {
            create(this).also { it.initialize(); if (pluginManager.ready) it.onResume() }
        } as T
    }

    /** Calls the plugin's service as the page does: `_cordovaNative.exec(service, action, callbackId, args)`. */
    fun exec(plugin: CordovaPluginBase, action: String, vararg args: Any?): String {
        val id = "cb${++nextId}"
        val service = pluginManager.plugins.entries.first { it.value === plugin }.key
        native.exec(service, action, id, JSONArray(args).toString())
        return id
    }

    /** The callback id and result of a `cordova.callbackFromNative(...)` script; null for other scripts. */
    private fun callbackOf(script: String): Pair<String, PluginResult>? {
        val match = CALLBACK.matchEntire(script) ?: return null
        val (id, _, status, text, keep) = match.destructured
        val (type, message) = when {
            text.startsWith(ARRAY_BUFFER) -> 6 to base64(text.removePrefix(ARRAY_BUFFER))
            text.startsWith(BINARY_STRING) -> 7 to base64(text.removePrefix(BINARY_STRING))
            else -> when (val value = JSONTokener(text).nextValue()) {
                is String -> 1 to value
                is JSONObject, is JSONArray -> 2 to value
                is Number -> 3 to value
                is Boolean -> 4 to value
                else -> 5 to null
            }
        }
        val result = RESULT.newInstance(status.toInt(), type, message)
        result.keepCallback = keep.toBoolean()
        return id to result
    }

    private fun base64(quoted: String): ByteArray = Base64.decode(quoted.removeSuffix("')"), Base64.NO_WRAP)

    /** Waits for the first result of the call, running the main looper meanwhile. */
    fun resultOf(id: String, timeoutMs: Long = 5000): PluginResult {
        until(timeoutMs) { results.any { it.first == id } }
        return results.first { it.first == id }.second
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
        until(timeoutMs) { results.any { it.first == id && !it.second.keepCallback } }
        return results.first { it.first == id && !it.second.keepCallback }.second
    }

    fun call(plugin: CordovaPluginBase, action: String, vararg args: Any?) = resultOf(exec(plugin, action, *args))

    override val executor: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override val hostActivity: Activity get() = activity
    override val tempFile: File get() = activity.cacheDir
    val intentListeners = LinkedHashMap<String, MutableList<(Intent) -> Unit>>()
    override fun addIntentListener(actions: Array<String>, callback: (Intent) -> Unit) {
        actions.forEach { intentListeners.getOrPut(it) { ArrayList() } += callback }
    }
    override fun removeIntentListener(callback: (Intent) -> Unit) {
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

    private companion object {
        val CALLBACK = Regex("""cordova\.callbackFromNative\('([^']*)',(true|false),(\d+),(.*),(true|false)\);""", RegexOption.DOT_MATCHES_ALL)
        const val ARRAY_BUFFER = "cordova.require('cordova/base64').toArrayBuffer('"
        const val BINARY_STRING = "atob('"
        val RESULT: Constructor<PluginResult> = PluginResult::class.java
            .getDeclaredConstructor(Int::class.java, Int::class.java, Any::class.java).apply { isAccessible = true }
    }
}
