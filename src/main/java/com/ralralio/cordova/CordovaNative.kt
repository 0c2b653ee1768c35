/*
 * Bridges a WebView page to native plugins. The page calls exec through the JavaScript interface
 * registered as _cordovaNative, and results go back as script evaluated in the same WebView. The
 * constructor sets up the chrome and page clients, a resource API whose URI remapping runs through
 * remapUri, and a PluginManager that holds the shared plugin map and ready flag. exec handles a
 * few App actions itself; for any other service it looks up or lazily builds a plugin by service
 * name and gives it a CallbackContext that routes replies to sendPluginResult. The host must
 * forward back presses and the pause, resume and destroy calls, which reach every cached plugin
 * and fire document events in the page.
 */
package com.ralralio.cordova

import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import battery.Battery
import com.ralralio.cordova.barcodescanner.BarcodeScanner
import com.ralralio.cordova.camera.CameraLauncher
import com.ralralio.cordova.camera2.Camera2
import com.ralralio.cordova.contacts.ContactManager
import com.ralralio.cordova.datepicker.DatePicker
import com.ralralio.cordova.devicemotion.AccelListener
import com.ralralio.cordova.deviceorientation.CompassListener
import com.ralralio.cordova.dialogs.Notification
import com.ralralio.cordova.filetransfer.FileTransfer
import com.ralralio.cordova.graphicannot.GraphicAnnotation
import com.ralralio.cordova.media.Media
import com.ralralio.cordova.mediacapture.Capture
import com.ralralio.cordova.nfc.NfcPlugin
import com.ralralio.cordova.vibration.Vibration
import com.ralralio.utility.NonObfuscateable
import cordova.webview.CordovaHost
import cordova.webview.CordovaWebViewClient
import cordova.webview.PluginConfiguration
import cordova.webview.ResourceApi
import cordova.webview.ResourceApiImpl
import cordova.webview.activity
import device.Device
import app.common.exceptionReporter
import com.ralralio.cordova.file.FileSystemUrl
import globalization.Globalization
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import network.NetworkStatus
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CancellationException

/**
 * resourceMapper gets the first say on every URI remapping. extraPluginFactory builds any service
 * name that exec does not know itself, and may return null.
 */
class CordovaNative(
    private val cordova: CordovaHost,
    private val webView: WebView,
    val resourceMapper: (Uri) -> Uri?,
    extraPluginFactory: (String, CordovaHost, ResourceApi) -> CordovaPluginBase?,
) : NonObfuscateable {

    private val chromeClient : CordovaChromeClient
    private val pluginManager : PluginManager

    init {
        // remapUri reads pluginManager, which is only assigned on the next line, so the resource
        // API must not remap URIs while it is being constructed.
        val resourceApi = ResourceApiImpl (cordova.activity, this::remapUri)
        pluginManager = PluginManager(cordova, resourceApi, PluginConfiguration(), extraPluginFactory)

        chromeClient = CordovaChromeClient(cordova, webView)
        webView.setWebChromeClient (chromeClient)
        webView.setWebViewClient (CordovaWebViewClient (cordova, resourceApi))

        webView.setInitialScale(0)
        webView.isVerticalScrollBarEnabled = false
        webView.requestFocusFromTouch()
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // Pages loaded from file URLs may not read content from other origins.
        settings.allowUniversalAccessFromFileURLs = false
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)

        if (Build.VERSION.SDK_INT < 33 && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Map the app's night mode to the WebView's force-dark mode
            val forceDark = when (AppCompatDelegate.getDefaultNightMode()) {
                1 -> 0
                2 -> 2
                else -> 1
            }
            @Suppress("DEPRECATION")
            WebSettingsCompat.setForceDark(settings, forceDark)
        }

        // Only methods annotated with @JavascriptInterface, here just exec, become callable from
        // the page.
        webView.addJavascriptInterface(this, "_cordovaNative")
    }

    private fun remapUri (uri: Uri): Uri? {
        val mappedUri = resourceMapper(uri)
        if (mappedUri != null) return mappedUri

        // Resolve cdvfile: URLs to local file paths
        val fileSystem = pluginManager.fileUtils
        return try {
            if (uri.scheme == "cdvfile") {
                val fsUrl = FileSystemUrl(uri)
                val filesystem = fileSystem.findFilesystemForUrl(fsUrl)
                if (filesystem != null) {
                    val filePath = filesystem.localPathForUrl(fsUrl)
                    if (filePath != null) return Uri.fromFile(java.io.File(filePath))
                }
            }
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Builds a call to cordova.callbackFromNative. For example, id "C1", status 1, string message
     * hi and keepCallback false give cordova.callbackFromNative('C1',true,1,"hi",false); success
     * is true only for status 0 or 1.
     */
    private fun sendPluginResult (callbackId: String, pluginResult: PluginResult) {
        // With messageType 8 the message string is evaluated exactly as given, with no callback
        // wrapper.
        val s = (if (pluginResult.messageType == 8) {
            pluginResult.message as String
        } else {
            val sb = StringBuilder()
            val status = pluginResult.status
            val success = (status == 1 || status == 0)
            sb.append("cordova.callbackFromNative('").append(callbackId).append("',").append(success).append(",").append(pluginResult.status).append(",")
            // Any other type is inserted through toString, so it must already be valid JavaScript
            // text such as JSON, a number or a boolean; a null message becomes null.
            when (pluginResult.messageType) {
                // JSONObject.quote escapes quotes and control characters, so the string becomes a
                // valid JavaScript literal.
                1 -> sb.append(JSONObject.quote(pluginResult.message as String))
                // Byte payloads are Base64-encoded without line breaks so they fit in one
                // single-quoted literal. Type 6 becomes an ArrayBuffer in the page, and type 7
                // becomes a binary string through atob.
                6 -> sb.append("cordova.require('cordova/base64').toArrayBuffer('").append(Base64.encodeToString(pluginResult.message as ByteArray, Base64.NO_WRAP)).append("')")
                7 -> sb.append("atob('").append(Base64.encodeToString(pluginResult.message as ByteArray, Base64.NO_WRAP)).append("')")
                else -> sb.append(pluginResult.message?.toString() ?: "null")
            }
            sb.append(",").append(pluginResult.keepCallback).append(");")
            sb.toString()
        })

        // Evaluation goes through cordova.executor rather than the calling thread, since results
        // may be sent from plugin worker threads.
        cordova.executor.launch {
            webView.evaluateJavascript(s, null)
        }
    }

    /**
     * Runs on the WebView's JavaScript bridge thread, not the main thread. arguments is raw JSON
     * text handed to the plugin unparsed. An unrecognized App action is only logged and gets no
     * callback.
     */
    @JavascriptInterface
    fun exec(service: String, action: String, callbackId: String, arguments: String) {
        //Check simple native app service first
        when (service) {
            "App" -> {
                when (action) {
                    "clearCache" -> {
                        cordova.executor.launch { webView.clearCache(true) }
                        return
                    }
                    "exitApp" -> {
                        cordova.exitApp()
                        return
                    }
                    "destroyView" -> {
                        // The view is captured in a local. It is destroyed on the main dispatcher
                        // 100 ms later, after this exec call has already returned to the page.
                        val webView = webView
                        GlobalScope.launch(Dispatchers.Main + CoroutineName("CordovaNative")) {
                            delay(100)
                            webView.destroy()
                        }
                        return
                    }
                    else -> {
                        Log.w ("CordovaNative", "Unrecognized action $action for App service")
                    }
                }
            }
            else -> {
                //Find the plugin class by service name, instantiating it if necessary
                val plugins = pluginManager.plugins
                // Known service names map to built-in plugins, and all other names go to
                // extraPluginFactory. If construction throws or returns null, nothing is cached
                // and the next call tries again. When two calls race, putIfAbsent keeps the
                // instance stored first, so both calls use it.
                val instance = plugins[service] ?: run {
                    val created: CordovaPluginBase? = try {
                        when (service) {
                            "Camera2" -> Camera2(pluginManager.cordova, pluginManager.mediaHandler)
                            "Capture" -> Capture(pluginManager.cordova, pluginManager.resourceApi, pluginManager.mediaHandler)
                            "DatePicker" -> DatePicker(pluginManager.cordova)
                            "NfcPlugin" -> NfcPlugin(pluginManager.cordova)
                            "Compass" -> CompassListener(pluginManager.cordova)
                            "Contacts" -> ContactManager(pluginManager.cordova)
                            "NetworkStatus" -> NetworkStatus(pluginManager.cordova)
                            "Globalization" -> Globalization(pluginManager.cordova)
                            "Media" -> Media(pluginManager.cordova, pluginManager.resourceApi)
                            "FileTransfer" -> FileTransfer(pluginManager.cordova, pluginManager.fileUtils, pluginManager.resourceApi)
                            "Notification" -> Notification(pluginManager.cordova)
                            "BarcodeScanner" -> BarcodeScanner(pluginManager.cordova)
                            "HandDrawTool" -> GraphicAnnotation(pluginManager.cordova, pluginManager.resourceApi, pluginManager.configuration.allowActionMode)
                            "Battery" -> Battery(pluginManager.cordova)
                            "Accelerometer" -> AccelListener(pluginManager.cordova)
                            "Vibration" -> Vibration(pluginManager.cordova)
                            "Camera" -> CameraLauncher(pluginManager.cordova, pluginManager.mediaHandler)
                            "Device" -> Device(pluginManager.cordova)
                            else -> pluginManager.extraPluginFactory(service, pluginManager.cordova, pluginManager.resourceApi)
                        }
                    } catch (e: CancellationException) {
                        // Coroutine cancellation is rethrown rather than reported as a plugin
                        // failure.
                        throw e
                    } catch (e: Throwable) {
                        exceptionReporter?.invoke(e)
                        Log.w("PluginManager", e.message ?: e.javaClass.name)
                        null
                    }
                    // A new plugin is initialized and, if the host is currently resumed, resumed
                    // at once, so it matches the lifecycle state the cached plugins already
                    // received.
                    if (created != null) {
                        created.initialize()
                        if (pluginManager.ready) {
                            created.onResume()
                        }
                    }
                    // The plugin map cannot hold null values, so only created plugins are cached
                    if (created == null) null else plugins.putIfAbsent(service, created) ?: created
                }
                // Replies for this call go to sendPluginResult tagged with the page's callbackId.
                val callbackContext = CallbackContext(callbackId, this::sendPluginResult)
                if (instance == null) {
                    //Dispatch exception to bridge on WebView
                    callbackContext.sendPluginResult (PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION))
                } else {
                    try {
                        // Times execute on the uptime clock. A call longer than
                        // PluginManager.debugThreshold is only logged; nothing is interrupted.
                        val time1 = SystemClock.uptimeMillis()
                        val wasValidAction = instance.execute(action, arguments, callbackContext)
                        val rt = SystemClock.uptimeMillis() - time1
                        if (rt > PluginManager.debugThreshold) {
                            Log.w("PluginManager", "THREAD WARNING: exec() call to $service.$action blocked the main thread for ${rt}ms. Plugin should use CordovaInterface.getThreadPool().")
                        }
                        // A false return means the plugin did not handle the action, and the page
                        // is told INVALID_ACTION.
                        if (!wasValidAction) {
                            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.INVALID_ACTION))
                        }
                    } catch (_: JSONException) {
                        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.JSON_EXCEPTION))
                    } catch (ex: Throwable) {
                        Log.e("PluginManager", "Uncaught exception from plugin: ${ex.message}")
                        callbackContext.error(ex.message ?: "Unknown error")
                    }
                }
            }
        }
    }

    /**
     * Returns true when the chrome client had a custom view showing and hid it, so the host treats
     * the back press as consumed.
     */
    fun onBackPressed():Boolean {
        if (chromeClient.customView != null) {
            chromeClient.onHideCustomView()
            return true
        }
        return false
    }

    /**
     * Every plugin is destroyed first. The script then calls exec with App destroyView, which
     * destroys the WebView after the short delay, and its try/catch ignores pages without cordova
     * loaded.
     */
    fun onDestroy() {
        for (value in pluginManager.plugins.values) value.onDestroy()
        webView.evaluateJavascript("try{cordova.require('cordova/exec')(null, null, 'App', 'destroyView', [])}catch(e){}", null)
    }

    /**
     * The pause event is fired only when a page is loaded. ready is cleared so that plugins
     * created while paused are not resumed on creation.
     */
    fun onPause () {
        val url = webView.url
        if (url != null) webView.evaluateJavascript("try { cordova.fireDocumentEvent('pause') } catch(e) { console.log('exception firing pause event from native') }", null)
        webView.onPause()
        pluginManager.ready = false
        for (value in pluginManager.plugins.values) value.onPause()
    }

    /**
     * This mirrors onPause in reverse: first the ready flag and the plugins, then the WebView,
     * then the page's resume event.
     */
    fun onResume() {
        pluginManager.ready = true
        for (value in pluginManager.plugins.values) value.onResume()
        webView.onResume()
        webView.evaluateJavascript("try{ cordova.fireDocumentEvent('resume') } catch(e) { console.log('exception firing resume event from native') }", null)
    }

    companion object
}
