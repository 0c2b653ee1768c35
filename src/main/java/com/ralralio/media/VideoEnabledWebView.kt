package com.ralralio.media

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The web view of GenericPlayer, whose videos VideoChromeClient shows full size. */
class VideoEnabledWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
  /** A new page starts at its top-left corner. */
  fun notifyPageStarted() {
    scrollTo(0, 0)
  }
}
