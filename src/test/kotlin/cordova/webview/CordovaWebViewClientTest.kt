package cordova.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.ralralio.cordova.BridgePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the page's WebView loads itself, what the app serves, and where links leaving the page go. */
@RunWith(RobolectricTestRunner::class)
class CordovaWebViewClientTest {
    private val page = BridgePage()
    private val webView = WebView(page.activity)
    private val client = CordovaWebViewClient(page, ResourceApiImpl(page.activity) { null })

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun servesTheBridgeScriptsAndBlocksTheWebViewFolder() {
        val script = client.shouldInterceptRequest(webView, request("file:///android_asset/www/cordova.js?v=2"))!!
        assertEquals("text/javascript", script.mimeType)
        assertTrue(script.data.readBytes().decodeToString().contains("cordova.callbackFromNative"))
        assertNull(client.shouldInterceptRequest(webView, request("file:///data/app_webview/x"))!!.data)
        assertNull(client.shouldInterceptRequest(webView, request("https://127.0.0.1/form.html")))
        assertNull(client.shouldInterceptRequest(webView, request("file:///android_asset/www/none.js?v=1")))
    }

    @Test
    fun linksLeavingThePageGoToTheirApps() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/next.html"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:123", started.dataString)
    }
}
