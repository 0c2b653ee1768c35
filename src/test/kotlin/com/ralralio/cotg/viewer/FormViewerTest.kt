/*
 * Opens form-1 through OpenedForm and plays the page's side by hand, because Robolectric runs no
 * JavaScript. The client's start and finish callbacks stand in for a page load, and the interfaces
 * are called as the page would call them. Each check then reads what the viewer loaded or
 * evaluated back. The test covers the saved form state, which a second activity built from the
 * same intent must find again, then search, print and the web console, whose list holds the page's
 * console messages collected before it is opened.
 */
package com.ralralio.cotg.viewer

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import androidx.appcompat.widget.SearchView
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.WebConsole
import com.ralralio.cotg.formsubmit.FormFixture.Companion.until
import com.ralralio.cotg.repository.BookItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The form viewer: the page and its bridge, form state, search, print and the web console. */
@RunWith(RobolectricTestRunner::class)
class FormViewerTest {
    /**
     * The test application, cast to the app's own class for updateDebugLevel.
     */
    private val app = RuntimeEnvironment.getApplication() as Cotg
    /**
     * Kept so stop can close the form even when an assertion fails after it opens; it stays null
     * if no form was opened.
     */
    private var form: OpenedForm? = null

    @After
    fun stop() {
        form?.close()
    }

    /**
     * Depth-first search of the view tree for the first view of the given type, this view
     * included; null when none is found.
     */
    private fun View.find(type: Class<*>): View? =
        if (type.isInstance(this)) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    @Test
    fun formOpensWithTheBridgeKeepsItsStateSearchesAndPrints() {
        // Both settings are made before the form is opened, so the activity built during setup
        // already has them.
        app.updateDebugLevel(6, false)
        AppPrefs.get(app).edit().putBoolean(AutoDownloadSettings.PrefKeys.webviewConsoleKey, true).commit()
        val form = OpenedForm().also { form = it }
        // form.html lies in form-1's book directory for the user the fixture installed, and the
        // viewer loads it by file URI.
        val html = File(BookItem.bookDirectory("form-1", form.owner), "form.html")
        assertEquals(Uri.fromFile(html).toString(), form.page.lastLoadedUrl)
        assertTrue(html.readText().contains("file:///android_asset/www/cordova.js"))
        // the form's script, run from a file, may not read other files or origins
        assertFalse(form.webView.settings.allowUniversalAccessFromFileURLs)
        // the page has loaded: it is asked to restore its state, which it saves through _ralralioNative
        form.page.webViewClient.onPageStarted(form.webView, form.page.lastLoadedUrl, null)
        form.page.webViewClient.onPageFinished(form.webView, form.page.lastLoadedUrl)
        assertEquals("ralralio && ralralio.restoreState()", form.page.lastEvaluatedJavascript)
        form.js("_ralralioNative", "setFormState", """{"customer":"Acme"}""")
        // A second activity built from the same intent; its _ralralioNative hands back what the
        // first one saved, so the state outlives the activity.
        val again = Robolectric.buildActivity(FormViewerActivity::class.java, form.intent).setup()
        val reopened = shadowOf(again.get().findViewById<android.webkit.WebView>(R.id.webview)).getJavascriptInterface("_ralralioNative")
        // getFormState is reached by reflection because the interface object's class is only known
        // at run time.
        assertEquals("""{"customer":"Acme"}""", reopened.javaClass.getMethod("getFormState").invoke(reopened))
        again.pause().stop().destroy()

        // search in the form
        form.activity.onSearchRequested()
        val search = form.activity.window.decorView.find(SearchView::class.java) as SearchView
        // Submitting the query loads a javascript: URL; the apostrophe is escaped as \x27 so it
        // cannot end the quoted argument.
        search.setQuery("Acme's", true)
        assertEquals("javascript:ralralio.searchAndHilite('Acme\\x27s',false,false,'rgb(240, 255, 150)')", form.page.lastLoadedUrl)
        // The page reports 2 hits. The viewer then flashes the first one, index 0, but not
        // necessarily before this call returns, hence the wait.
        form.js("_ralralioNative", "searchDone", 2)
        until { form.page.lastLoadedUrl == "javascript:ralralio.flashSearchResult(0)" }

        // print, then the web console with the page's console lines
        shadowOf(form.activity).clickMenuItem(R.id.mitem_print)
        // A warning the page logs before the console opens is kept, and passed on as a string
        // array in the form level, source, line and text.
        form.page.webChromeClient.onConsoleMessage(ConsoleMessage("total missing", "form.html", 3, ConsoleMessage.MessageLevel.WARNING))
        shadowOf(form.activity).clickMenuItem(R.id.mitem_webconsole)
        val console = shadowOf(form.activity).nextStartedActivity
        assertEquals(WebConsole::class.java.name, console.component!!.className)
        assertEquals(listOf("WARNING in form.html, line 3: total missing"), console.getStringArrayExtra("messages")!!.toList())
    }
}
