/*
 * Exercises an opened form's viewer through the same entry points its page and WebView use: bridge
 * calls by service and action name, the WebChromeClient's dialog, file chooser, geolocation and
 * full-screen video hooks, and the WebViewClient's link and resource handling. Each test works on
 * one OpenedForm made with the test instance and closed after it. Answers are read back from the
 * scripts the page last evaluated or from the activity's shadow. idle() runs the main looper so
 * that posted work, dialogs and results take effect before the assertions that depend on them.
 */
package com.ralralio.cordova

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.ralralio.cotg.formsubmit.FormFixture.Companion.until
import com.ralralio.cotg.library.LibraryActivity
import com.ralralio.cotg.viewer.OpenedForm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The services the bridge gives an opened form besides its plugins, reached as the page and its WebView reach them. */
@RunWith(RobolectricTestRunner::class)
class BridgeServicesTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own viewer and nothing
     * carries over between tests.
     */
    private val form = OpenedForm()
    /**
     * These are getters, so each use reads the page's current clients instead of keeping the first
     * ones seen.
     */
    private val chrome get() = form.page.webChromeClient
    private val client get() = form.page.webViewClient

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun stop() = form.close()

    /**
     * Runs only the tasks already due on the main looper; anything posted with a delay stays
     * queued until the clock is advanced.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A main-frame GET request with a gesture and no headers, which is all the client's checks
     * need; only the URL changes between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun appServiceClearsTheCacheExitsAndDestroysTheView() {
        // The WebView's clear runs as posted main-thread work, so idle() has to come before
        // checking that the clear also covered disk files.
        form.call("App", "clearCache", "[]")
        idle()
        assertTrue(form.page.wasClearCacheCalled() && form.page.didClearCacheIncludeDiskFiles())
        // exitApp finishes the viewer and starts the library activity in its place, as the next
        // two assertions show.
        form.call("App", "exitApp", "[]")
        assertTrue(form.activity.isFinishing)
        assertEquals(LibraryActivity::class.java.name, shadowOf(form.activity).nextStartedActivity.component!!.className)
        // the viewer going away asks the page to destroy its view, which it does through the App service
        val page = form.page
        // The bridge is fetched before the activity is torn down, so the page's reply can still be
        // sent after destruction.
        val bridge = page.getJavascriptInterface("_cordovaNative") as CordovaNative
        // Driving the activity through pause, stop and destroy makes the viewer send the page a
        // script that calls App.destroyView.
        form.controller.pause().stop().destroy()
        assertTrue(page.lastEvaluatedJavascript.contains("'App', 'destroyView'"))
        // The reply is sent as the page would send it, with an empty argument list.
        bridge.exec("App", "destroyView", "cb9", "[]")
        idle()
        // The view is not destroyed by running only the due tasks; its destroy is delayed, and
        // only advancing the clock by 100 ms lets it run.
        assertFalse(page.wasDestroyCalled())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(page.wasDestroyCalled())
    }

    @Test
    fun registryFindsEveryServiceAndTheAnswersKeepTheirForm() {
        // each service the registry names is found (an unknown action, not an unknown class), the viewer's own CotgHost too
        val services = listOf("Camera2", "Capture", "DatePicker", "NfcPlugin", "Compass", "Contacts", "NetworkStatus",
            "Globalization", "Media", "FileTransfer", "Notification", "BarcodeScanner", "HandDrawTool", "Battery",
            "Accelerometer", "Vibration", "Camera", "Device", "File", "CotgHost")
        // Statuses arrive as ordinals, so they are compared to the enum's ordinal. An
        // INVALID_ACTION answer means the service's class was found and only the action was
        // unknown.
        val invalid = PluginResult.Status.INVALID_ACTION.ordinal
        // Pairing each name with its status makes a failure show which service went wrong, instead
        // of a single mismatched count.
        assertEquals(services.map { it to invalid }, services.map { it to form.exec(it, "noSuchAction", "[]").status })
        // A service that is not in the registry gives CLASS_NOT_FOUND_EXCEPTION instead of
        // INVALID_ACTION.
        assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal, form.exec("NoSuchService", "noSuchAction", "[]").status)

        // a string that keeps the callback; a file read as text, as an array buffer and as a binary string
        val type = form.exec("NetworkStatus", "getConnectionInfo", "[]")
        // The connection type arrives as a JSON string. The script ends in ",true);" because the
        // callback is kept.
        assertTrue(type.message.startsWith("\"") && form.page.lastEvaluatedJavascript.endsWith(",true);"))
        // The text is eight bytes and includes double quotes, so the text answer has to show JSON
        // escaping.
        File(form.activity.filesDir, "note.txt").writeText("hi \"you\"")
        val note = "cdvfile://localhost/persistent/note.txt"
        // The 0 to 8 range covers the whole file. The answer is the JSON-quoted text with its
        // inner quotes escaped.
        assertEquals("\"hi \\\"you\\\"\"", form.exec("File", "readAsText", """["$note","UTF-8",0,8]""").message)
        // Binary reads are not sent as JSON. The message is the script expression the page
        // evaluates: the same base64 wrapped in cordova's toArrayBuffer, or in atob for a binary
        // string.
        assertEquals("cordova.require('cordova/base64').toArrayBuffer('aGkgInlvdSI=')",
            form.exec("File", "readAsArrayBuffer", """["$note",0,8]""").message)
        assertEquals("atob('aGkgInlvdSI=')", form.exec("File", "readAsBinaryString", """["$note",0,8]""").message)
    }

    @Test
    fun pageDialogsAnswerAlertConfirmAndPrompt() {
        // what the page's alert, confirm and prompt return (Robolectric keeps a cancel in the result's shadow)
        val answers = ArrayList<Any?>()
        // A prompt reports its string; alert and confirm report their boolean. So answers ends as
        // the alert's true followed by the prompt's edited text, and the cancelled confirm adds
        // nothing.
        val receiver = JsResult.ResultReceiver { answers += if (it is JsPromptResult) it.stringResult else it.result }
        // Clicks a button on the newest dialog. The edit callback first gets the dialog's first
        // EditText, or null when there is none. The first idle() shows the dialog and the last one
        // delivers its result.
        fun click(button: Int, edit: (EditText?) -> Unit = {}) {
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            edit(dialog.window!!.decorView.find())
            dialog.getButton(button).performClick()
            idle()
        }
        // Returning true tells the WebView that the client shows the dialog itself and will answer
        // the JsResult.
        assertTrue(chrome.onJsAlert(form.webView, form.page.lastLoadedUrl, "Saved", JsResult(receiver)))
        click(AlertDialog.BUTTON_POSITIVE)
        val confirm = JsResult(receiver)
        assertTrue(chrome.onJsConfirm(form.webView, form.page.lastLoadedUrl, "Send now?", confirm))
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())
        assertTrue(chrome.onJsPrompt(form.webView, form.page.lastLoadedUrl, "Name?", "Ada", JsPromptResult(receiver)))
        // The prompt's default value must already be in the field; the test then replaces it
        // before confirming.
        click(AlertDialog.BUTTON_POSITIVE) { assertEquals("Ada", it!!.text.toString()); it.setText("Grace") }
        assertEquals(listOf<Any?>(true, "Grace"), answers)
    }

    /**
     * Searches the view tree depth first, children in index order, and returns the first EditText
     * found or null when there is none.
     */
    private fun View.find(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    @Test
    fun fileChooserAndGeolocationAskTheSystem() {
        var picked: Array<Uri>? = null
        // The viewer builds its own picker from these parameters. The started intent is
        // ACTION_GET_CONTENT with multiple allowed, not the empty intent that createIntent
        // returns.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(chrome.onShowFileChooser(form.webView, ValueCallback { picked = it }, params))
        val picker = form.startedForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val photos = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        // the picker puts the first pick in data as well as every pick in the clip data
        val chosen = Intent().apply { data = photos[0]; clipData = ClipData.newRawUri("", photos[0]).apply { addItem(ClipData.Item(photos[1])) } }
        // The result comes through the activity's shadow, and the callback runs from posted work,
        // so the test waits with until.
        shadowOf(form.activity).receiveResult(picker, Activity.RESULT_OK, chosen)
        until { picked != null }
        // Although the first URI is in both data and the clip data, it comes back only once, and
        // the order is kept.
        assertEquals(photos, picked!!.toList())

        // the page asks for the location: either permission the user grants is enough
        var allowed: Boolean? = null
        // The callback records only the allow flag; the origin and retain arguments are ignored.
        chrome.onGeolocationPermissionsShowPrompt("file://") { _, allow, _ -> allowed = allow }
        idle()
        val asked = shadowOf(form.activity).lastRequestedPermission
        // Both location permissions are asked for in a single request, fine first.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // Fine is denied and coarse is granted, which is still enough for the page to be allowed.
        form.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        until { allowed != null }
        assertTrue(allowed!!)
    }

    @Test
    fun videoGoesFullScreenUntilBack() {
        val video = FrameLayout(form.activity)
        var released = 0
        val callback = WebChromeClient.CustomViewCallback { released++ }
        // The video is added to the WebView's own parent and the WebView is hidden (GONE).
        chrome.onShowCustomView(video, callback)
        assertSame(form.webView.parent, video.parent)
        assertEquals(View.GONE, form.webView.visibility)
        // one video at a time: another is released at once
        chrome.onShowCustomView(FrameLayout(form.activity), callback)
        assertEquals(1, released)
        // Back first leaves full screen: the video is removed, its callback runs (released becomes
        // 2) and the WebView is shown again, without finishing the activity.
        form.activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(2, released)
        assertEquals(View.VISIBLE, form.webView.visibility)
        assertFalse(form.activity.isFinishing)
    }

    @Test
    fun linksLeavingTheFormOpenElsewhereAndResourcesAreServed() {
        // the form's own pages stay in the viewer
        val next = Uri.fromFile(File(File(Uri.parse(form.page.lastLoadedUrl).path!!).parentFile, "next.html"))
        assertFalse(client.shouldOverrideUrlLoading(form.webView, request(next.toString())))
        // Any other URL is taken over (true) and opened with an ACTION_VIEW intent that carries
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(form.webView, request("https://127.0.0.1/terms.html")))
        val link = shadowOf(form.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://127.0.0.1/terms.html", link.dataString)

        // A null response means the WebView loads the URL itself.
        fun load(url: String) = client.shouldInterceptRequest(form.webView, request(url))
        // The query string does not stop the bundled cordova.js from being served, and that script
        // must contain the entry point the bridge's callback scripts call.
        val script = load("file:///android_asset/www/cordova.js?v=2")!!
        assertEquals("text/javascript", script.mimeType)
        assertTrue(script.data.reader().readText().contains("cordova.callbackFromNative"))
        // An asset that is not bundled gives null. A file under the app's webview data gives a
        // response with no data. A remote page is left to the WebView.
        assertNull(load("file:///android_asset/www/none.js?v=1"))
        assertNull(load("file:///data/app_webview/x")!!.data)
        assertNull(load("https://127.0.0.1/form.html"))
        // a file the form keeps: through the app's provider, and as the File plugin's URL
        val note = File(form.activity.filesDir, "note.txt").apply { writeText("hello") }
        // The same file is served both through the provider's URI and through its File plugin URL.
        val shared = form.activity.findFormViewerFragment()!!.getFileUri(note)
        assertEquals("hello", load(shared.toString())!!.data.reader().readText())
        assertEquals("hello", load("cdvfile://localhost/persistent/note.txt")!!.data.reader().readText())
        // a hash in the file's name is part of its name
        File(form.activity.filesDir, "a#1.txt").writeText("hash")
        // The name has to be percent-encoded as %23 in the URL, and it is read back as that single
        // character of the name.
        assertEquals("hash", load("cdvfile://localhost/persistent/a%231.txt")!!.data.reader().readText())
    }
}
