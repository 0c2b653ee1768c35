package com.ralralio.cotg

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.ralralio.cotg.remote.LoginManager
import com.ralralio.utility.LocalisationHelper
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AboutActivity : MainActivity() {
    companion object {
        const val NO_FLAGS = 0

        @JvmStatic
        fun onPrivacyPolicyClick(activity: AboutActivity) {
            activity.launch {
                val url0= Cotg.app.getString(R.string.privacy_policy_url)
                val url =LocalisationHelper.getLocalizedUrl( url0)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivitySafely(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When requireValidSession(forRepo = false) returns false, nothing below runs, so no
        // layout or listeners are set.
        if (!super.requireValidSession(forRepo = false)) return
        setContentView(R.layout.about_activity)
        super.setupToolbarAndDrawer()
        super.toolbar?.let {
            it.setTitle(null)
            it.setBackgroundColor(Color.TRANSPARENT)
        }
        val versionView = findViewById<TextView>(R.id.text_version)
        // The same formatted string is restored when a second tap stops the identity animation, so
        // it is passed to the click handler.
        val versionStaticPart = getString(R.string.app_version).format("2023.1.23050034")
        versionView.text = versionStaticPart
        versionView.setOnClickListener(ClickVersionHandler(versionStaticPart))
        findViewById<TextView>(R.id.copyright_text).text =
            getString(R.string.appinfo_copyright, "2023")
        val url1View = findViewById<TextView?>(R.id.button_url_1)
        if (url1View != null) {
            // The layout supplies the link target as the view's own text, so an empty text means
            // there is no link and the button is hidden.
            if (url1View.text.isEmpty()) {
                url1View.visibility = TextView.GONE
            } else {
                // The full text is captured before the label is shortened, so the click listener
                // below still gets the complete address with its scheme.
                val url = url1View.text.toString()
                // Show the address without its scheme; the click still uses the full one
                if (url.startsWith("mailto:")) {
                    url1View.text = url.substring("mailto:".length)
                } else if (url.startsWith("http://")) {
                    url1View.text = url.substring("http://".length)
                } else if (url.startsWith("https://")) {
                    url1View.text = url.substring("https://".length)
                }
                url1View.setOnClickListener { startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }

        val url3View = findViewById<TextView?>(R.id.button_privacy_url)
        // The privacy button is optional in the layout, so a missing view simply gets no listener.
        url3View?.setOnClickListener { onPrivacyPolicyClick(this) }

        val creditsText = findViewById<TextView>(R.id.other_copyrights)
        // Each URLSpan in the credits text is swapped for a CreditsLinkSpan over the same start
        // and end, so clicks reach the override below. Text without links is set back unchanged.
        var s = creditsText.text
        val span = SpannableString(s)
        val links = span.getSpans(0, s.length, URLSpan::class.java)
        if (links.isNotEmpty()) {
            for (link in links) {
                val spanStart = span.getSpanStart(link)
                val spanEnd = span.getSpanEnd(link)
                span.removeSpan(link)
                val url = link.url
                val thisLinkSpan = CreditsLinkSpan(url)
                span.setSpan(thisLinkSpan, spanStart, spanEnd, 0)
            }
            // Without LinkMovementMethod the TextView does not pass touches to its spans, so none
            // of the links would react.
            creditsText.movementMethod = LinkMovementMethod.getInstance()
            s = span
        }

        creditsText.text = s
    }

    override fun recreateToolbar() {
        super.recreateToolbar()
        super.toolbar?.let {
            it.setTitle(null)
            it.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    @SuppressLint("ParcelCreator")
    inner class CreditsLinkSpan(url: String) : URLSpan(url) {
        override fun onClick(widget: View) {
            // Only a link whose URL is exactly "#credits" does anything; onClick does not call
            // super, so every other link ignores taps.
            if ("#credits" == url) {
                startActivity(Intent(this@AboutActivity, CreditsActivity::class.java))
            }
        }
    }


    inner class ClickVersionHandler(private val versionStaticPart: String) : View.OnClickListener {
        private var animating = false
        private var dotJob: Job? = null

        override fun onClick(v: View) {
            val item = v as TextView
            // A tap during the animation restores the static text and stops the dots. A lookup
            // still running then finds animating false and leaves the text alone.
            if (animating) {
                animating = false
                item.text = versionStaticPart
                dotJob?.cancel()
                dotJob = null
            } else {
                animating = true
                // The text grows from "..." to "...." after 500 ms, then gains one more dot every
                // 500 ms until dotJob is cancelled.
                item.text = "..."
                dotJob?.cancel()
                // Append a dot every half second until the server identity arrives
                dotJob = launch {
                    delay(500)

                    while (true) {
                        item.text = item.text.toString() + "."
                        delay(500)
                    }
                }
                // On success the identity replaces the text; on failure the exception message is
                // shown, or the static text if there is no message. Cancellation is rethrown so it
                // is not treated as an error, and finally stops the dots in every outcome.
                launch {

                    try {
                        val identity = LoginManager.getServerIdentity(settings)
                        if (animating)
                            item.text = identity
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Throwable) {
                        if (animating)
                            item.text = ex.message ?: versionStaticPart
                    } finally {
                        dotJob?.cancel()
                        dotJob = null
                    }
                }
            }
        }
    }
}
