package cordova.webview

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.FileNotFoundException

class CordovaWebViewClient(
  val cordova: CordovaHost,
  resourceApi: ResourceApiImpl
) : WebViewClient() {

  var pageLoading = false

  val resourceApi: ResourceApi = resourceApi

  val urlHandler = UrlOverrideHandler(cordova)

  /**
   * Notify the host application that a page has finished loading.
   *
   * @param view          The webview initiating the callback.
   * @param url           The url of the page.
   */
  override fun onPageFinished(view: WebView, url: String) {
    super.onPageFinished(view, url)
    // Only the first finish after a start calls loadUrl. Finish callbacks without a matching start
    // are ignored.
    if (!pageLoading) return
    pageLoading = false

    cordova.loadUrl(url)
  }

  override fun onPageStarted(
    view: WebView,
    url: String,
    favicon: Bitmap?
  ) {
    super.onPageStarted(view, url, favicon)
    pageLoading = true
  }


  override fun shouldInterceptRequest(
    view: WebView,
    request: WebResourceRequest
  ): WebResourceResponse? {
    val uri = request.url
    try {
      // Requests for paths under /app_webview/ are refused
      if (uri.path?.contains("/app_webview/") == true) {
        Log.w("CordovaWebViewClient", "URL blocked by whitelist: $uri")
        // The stream is null, so the page gets no content.
        return WebResourceResponse(
          "text/plain", "UTF-8", null
        )
      }
      val remappedUri = resourceApi.remapUri(uri)
      // Unchanged URIs are left to the WebView, except assets with a query or fragment and content URIs
      if (uri == remappedUri
        && !(ResourceApi.UriType.classify(uri) == 1 && (uri.query != null || uri.fragment != null))
        && "content" != uri.scheme
      ) {
        // Returning null lets the WebView load the URI itself.
        return null
      }
      // May throw an IOException. The catch below turns any failure into a 404.
      val response = resourceApi.openResource(remappedUri)

      // The charset is always UTF-8, whatever the resource is.
      return WebResourceResponse(
        response.mimeType,
        "UTF-8",
        response.stream
      )
    } catch (e: Throwable) {
      // A missing file is an expected case, so it gets no log entry.
      if (e !is FileNotFoundException) {
        Log.e("CordovaWebViewClient", "Error occurred while loading a file (returning a 404).", e)
      }
      // Results in a 404.
      return null
    }
  }

  /**
   * Parses the string form and passes it to the same handler as the request overload.
   */
  override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
    val uri = Uri.parse(url)
    return urlHandler.shouldOverride(view, resourceApi, uri)
  }

  override fun shouldOverrideUrlLoading(
    view: WebView,
    request: WebResourceRequest
  ): Boolean {
    return urlHandler.shouldOverride(view, resourceApi, request.url)
  }
}
