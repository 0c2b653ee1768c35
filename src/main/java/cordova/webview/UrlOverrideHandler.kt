package cordova.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView

/**
 * Decides where a link the page follows goes: the form's own kinds of URI (files, assets, content
 * and data, and web addresses the form keeps a copy of) load in the WebView; a link leaving the
 * form (http:, https:, tel:, mailto:, geo:, the app's own schemes...) goes to the app that handles it.
 */
class UrlOverrideHandler(private val cordova: CordovaHost) {

    fun shouldOverride(view: WebView, resourceApi: ResourceApi, uri: Uri): Boolean {
        if (!uri.isAbsolute || ResourceApi.UriType.classify(resourceApi.remapUri(uri)) in 0..4) return false
        try {
            val intent = if (uri.scheme == "intent") Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                else Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            cordova.hostActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("UrlOverrideHandler", "No application can handle $uri")
        } catch (e: java.net.URISyntaxException) {
            Log.w("UrlOverrideHandler", "Bad intent URI $uri")
        }
        return true
    }
}
