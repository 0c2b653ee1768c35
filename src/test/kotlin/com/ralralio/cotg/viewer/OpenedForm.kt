package com.ralralio.cotg.viewer

import android.content.Intent
import android.webkit.WebView
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.formsubmit.FormFixture
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * form-1 installed from the stand-in content server and opened as the app opens it, with the view
 * intent Cotg.createViewerIntent builds; the page's side of the bridge is played by calling the
 * JavaScript interfaces as the page would, and reading what the app evaluates back.
 */
class OpenedForm(val fixture: FormFixture = FormFixture()) {
    val owner: String
    val intent get() = (fixture.app as Cotg).createViewerIntent("form-1", owner, "Delivery report", 3, false)
    val controller: ActivityController<FormViewerActivity>
    val activity: FormViewerActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webview)
    val page: ShadowWebView get() = shadowOf(webView)
    private var calls = 0

    init {
        keystore.AndroidKeyStoreProvider.install()
        ConnectionConfig.save(fixture.profile)
        owner = fixture.install().user
        controller = Robolectric.buildActivity(FormViewerActivity::class.java, intent).setup()
    }

    /** Calls a method of one of the page's JavaScript interfaces. */
    fun js(name: String, method: String, vararg args: Any?): Any? {
        val target = page.getJavascriptInterface(name)
        return target.javaClass.methods.single { it.name == method }.apply { isAccessible = true }.invoke(target, *args)
    }

    /** `_cordovaNative.exec` as cordova.js calls it; answers the callback id. */
    fun call(service: String, action: String, args: String): String {
        val id = "cb${++calls}"
        js("_cordovaNative", "exec", service, action, id, args)
        return id
    }

    /** Waits for the script the bridge sends back for the call. */
    fun answer(id: String, timeoutMs: Long = 10000): Answer {
        FormFixture.until(timeoutMs) { page.lastEvaluatedJavascript.orEmpty().startsWith("cordova.callbackFromNative('$id',") }
        return Answer(page.lastEvaluatedJavascript)
    }

    fun exec(service: String, action: String, args: String, timeoutMs: Long = 10000) = answer(call(service, action, args), timeoutMs)

    /** Waits for the activity the viewer starts for a result, such as the system's file picker. */
    fun startedForResult(): Intent {
        var started: Intent? = null
        FormFixture.until { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.also { started = it.intent } != null }
        return started!!
    }

    /** `cordova.callbackFromNative('id',success,status,message,keepCallback);` read back. */
    class Answer(script: String) {
        private val parts = Regex("""cordova\.callbackFromNative\('[^']*',\w+,(\d+),(.*),\w+\);""").matchEntire(script)!!.groupValues
        val status = parts[1].toInt()
        val message = parts[2]
    }

    /** Closes the viewer as the system does, and stops the server. */
    fun close() {
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        fixture.stop()
    }
}
