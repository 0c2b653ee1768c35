/*
 * Hosts a web page inside a media hotspot view, with a loading spinner, an optional close button
 * and script bridges for taps and per-bundle storage. The WebViewClient sends special URIs to
 * intents built by IntentFactory and external URIs to the full-screen player, and lets all other
 * URLs load in place. update() moves the view from idle (load the hotspot URI and answer size
 * hints) or paused (resume) to playing, release() pauses only a playing view, and stop() leaves
 * fullscreen video and replaces the page before calling the superclass. Callbacks triggered from
 * page script or size hints are run on uiScope.
 */
package com.ralralio.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.util.RalralioActivity
import com.ralralio.utility.NonObfuscateable
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.ralralio.media.VideoChromeClient

@SuppressLint("ViewConstructor", "AddJavascriptInterface")
class GenericPlayer(
    context: Context,
    private val uiScope: CoroutineScope,
    bundleId: String,
    owner: String,
    link: MediaHotspot,
    hideCloseButton: Boolean
) : MediaHotspotView(context, link) {

    companion object {
        const val STATE_IDLE = 0
        private const val STATE_PLAYING = 1
        private const val STATE_PAUSED = 2
    }

    private val loadProgress: ProgressBar
    private val webView: WebView
    private val chromeClient: VideoChromeClient
    /**
     * Filled by addTapHandler and read by RalralioJS when the page reports a tap.
     */
    private val tapHandlers = arrayListOf<(x: Int, y: Int) -> Unit>()

    init {
        // Inflate and add the player layout
        val root = LayoutInflater.from(context).inflate(R.layout.generic_player, this, false)
        // Inflating with attachToRoot false lets the root be added here with explicit match-parent
        // params.
        addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Busy spinner
        loadProgress = root.findViewById(R.id.load_progress)
        // Shown only when update() starts loading from idle; onPageFinished hides it again.
        loadProgress.visibility = View.GONE

        // Get a reference to the webview and configure its settings
        val webViewContainer = root.findViewById<ViewGroup>(R.id.webview_container)
        webView = webViewContainer.findViewById(R.id.webview)
        val webSettings = webView.settings
        setupWebView(webSettings)

        // Configure custom URI handlers and the like
        webView.webViewClient = object: WebViewClient() {
            // The safe cast means a plain WebView is not notified at all.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                (webView as? VideoEnabledWebView)?.notifyPageStarted()
            }

            // Returning true cancels the WebView's own navigation, and false lets it load the URL
            // in place. Special schemes are checked before external URIs, so a mailto: link never
            // reaches the full-screen player.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Is this a special URI: mailto:, tel:, sms:, geo:0,0?q= or market:
                val intent = IntentFactory.createIntent(url)
                if (intent != null) {
                    // The URL is consumed even when the context is not a RalralioActivity, in
                    // which case nothing opens.
                    view.context.let { if (it is RalralioActivity) it.startActivitySafely(intent) }
                    return true
                }

                // External URIs open in the full-screen player
                val uri = Uri.parse(url)
                if (uri.isExternalUri()) {
                    view.context?.let { FSPlayerActivity.Launcher.launch(it, null, UriHotspot(Uri.parse(url)), 0) }
                    return true
                }

                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadProgress.visibility = View.GONE
            }
        }

        // stop is added to the chrome client's listeners, so whatever VideoChromeClient reports to
        // them also closes this player.
        chromeClient = VideoChromeClient(webViewContainer, webView).apply {
            listeners += this@GenericPlayer::stop
        }
        webView.webChromeClient = chromeClient

        // Inject our JScode
        webView.addJavascriptInterface(RalralioJS(), "ralralio")
        // Page script reaches these objects as the globals ralralio and ralralioStorage.
        webView.addJavascriptInterface(StorageBridge(context, bundleId, owner), "ralralioStorage")

        // Find and configure the close button
        if (!hideCloseButton) {
            root.findViewById<View>(R.id.button_close).setOnClickListener { stop() }
        } else {
            // Hide it, leaving a nearly transparent one-pixel strip in its place
            root.findViewById<View>(R.id.button_close).visibility = View.GONE
            // Alpha 1 out of 255 keeps the full-width, one-pixel strip nearly invisible while it
            // still draws a background.
            val grabPad = View(context)
            grabPad.setBackgroundColor(Color.argb(1,0,0,0))
            addView(grabPad, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1))
        }
    }

    // Builds intents for tel:, mailto:, sms:, geo:0,0?q= and market: URIs; returns null for anything else
    object IntentFactory {
        /**
         * Prefixes are tried in order and the first match wins. A geo: URI that does not start
         * exactly with geo:0,0?q= falls through to null.
         */
        fun createIntent(uriString: String): Intent? {
            return when {
                uriString.startsWith("tel:") -> Intent(Intent.ACTION_DIAL, Uri.parse(uriString))
                uriString.startsWith("geo:0,0?q=") -> Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
                uriString.startsWith("market:") -> Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
                uriString.startsWith("mailto:") -> {
                    val mail = MailTo.parse(uriString)
                    Intent(Intent.ACTION_SEND).apply {
                        type = "message/rfc822"
                        // The recipient goes in as a one-element array, so a comma-separated to
                        // field stays one string. Subject, body and cc are added only when
                        // present.
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(mail.to))
                        mail.subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
                        mail.body?.let { putExtra(Intent.EXTRA_TEXT, it) }
                        mail.cc?.let { putExtra(Intent.EXTRA_CC, arrayOf(it)) }
                    }
                }
                uriString.startsWith("sms:") -> {
                    Intent(Intent.ACTION_VIEW).apply {
                        // The number runs from index 4, just past sms:, up to the first '?'. For
                        // example, sms:555?body=hi gives '?' at 7, number 555 and body hi.
                        val pos1 = uriString.indexOf('?')
                        val number = if (pos1 == -1) uriString.substring(4) else uriString.substring(
                            4,
                            pos1
                        )
                        val query = Uri.parse(uriString).query
                        // Everything after body= becomes the message, so body=hi&x=1 yields
                        // hi&x=1.
                        if (query?.startsWith("body=") == true) {
                            val body = query.substring(5)
                            putExtra("sms_body", body)
                        }
                        setDataAndType(Uri.parse("sms:$number"), "vnd.android-dir/mms-sms")
                        putExtra("address", number)
                    }
                }
                else -> null
            }
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webSettings: WebSettings) {
        // Script is needed for the ralralio bridges, and DOM storage gives pages localStorage.
        // Wide viewport with overview mode fits the page to the view width, and pinch zoom works
        // with the on-screen controls hidden.
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.domStorageEnabled = true
        webSettings.displayZoomControls = false
    }

    override fun addTapHandler(handler: (x: Int, y: Int) -> Unit) {
        tapHandlers += handler
    }

    inner class RalralioJS : NonObfuscateable {
        // Forwards taps reported by the page's script to the registered tap handlers
        @JavascriptInterface
        fun singletap(x: Int, y: Int) {
            // With no handlers registered, the call returns without launching a coroutine.
            if (tapHandlers.toList().isEmpty()) return
            // WebView invokes JavascriptInterface methods on its own background thread, so
            // handlers run on uiScope instead.
            uiScope.launch {
                tapHandlers.forEach { it(x,y) }
            }
        }
    }

    /**
     * Gives page script a getItem/setItem/removeItem/clear API backed by preferences chosen by
     * bundleId and owner. Each write is a separate edit applied immediately.
     */
    class StorageBridge(
        context: Context,
        bundleId: String,
        owner: String
    ) : NonObfuscateable {
        private val prefs = context.prefs(bundleId, owner)

        @JavascriptInterface
        fun getItem(name: String): String? {
            // A missing key yields null.
            return prefs.getString(name, null)
        }

        @JavascriptInterface
        fun removeItem(name: String) {
            prefs.edit().remove(name).apply()
        }

        @JavascriptInterface
        fun setItem(name: String, value: String) {
            prefs.edit().putString(name, value).apply()
        }

        @JavascriptInterface
        fun clear() {
            // Removes every key in these preferences, not only the keys this page set.
            prefs.edit().clear().apply()
        }
    }

    // Playback state: idle, playing or paused
    private var state = STATE_IDLE

    /**
     * Idle and paused views are left as they are. A paused view resumes on the next update().
     */
    override fun release() {
        if (state == GenericPlayer.STATE_PLAYING) {
            state = STATE_PAUSED
            webView.onPause()
        }
    }

    override fun stop() {
        // Fullscreen video is hidden first, so the custom view is gone before the page is
        // replaced.
        if (webView is VideoEnabledWebView && chromeClient.isVideoFullscreen) chromeClient.onHideCustomView()
        // Make sure we no longer run anything that our owners have just abandoned
        webView.loadUrl("file:///stop_playing_what_is_playing")
        super.stop()
    }

    /**
     * An idle view shows the spinner, loads hotspot.uri and answers size hints. A paused view
     * resumes, and a playing view does nothing.
     */
    override fun update() {
        when (state) {
            STATE_IDLE -> {
                loadProgress.visibility = View.VISIBLE
                hotspot.uri?.let {
                    webView.loadUrl(it.toString())
                    val handlers = sizeHintHandlers.toList()
                    if (handlers.isNotEmpty()) {
                        // Density times 600 converts 600dp to pixels, so density 2.0 gives 1200
                        // before roundToPixels.
                        val margin = (resources.displayMetrics.density * 600)
                        val intWidth = roundToPixels(margin)
                        val intHeight = roundToPixels(margin)
                        uiScope.launch {
                            // Answer size-hint requests with a 600dp square
                            handlers.forEach { it(intWidth, intHeight) }
                        }
                    }
                }
            }
            STATE_PAUSED -> {
                webView.onResume()
            }
            else -> {
                // no op
            }
        }
        // This is set even when hotspot.uri is null, so an idle view without a URI still counts as
        // playing afterwards.
        state = STATE_PLAYING
    }

    // Keep the parent from intercepting touches that start on the player
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The request is made only on ACTION_DOWN and stays in force for the rest of that gesture.
        // Returning false lets child views still receive every event.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return false
    }
}
