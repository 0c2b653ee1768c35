package com.ralralio.media

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Plays a web page's HTML5 video full size: the video's view takes the container in place of the
 * web view until it is hidden, then the listeners are told.
 */
class VideoChromeClient(private val container: ViewGroup, private val webView: WebView) : WebChromeClient() {
  val listeners: MutableList<() -> Unit> = ArrayList()
  var isVideoFullscreen = false
    private set
  private var videoView: View? = null
  private var videoCallback: CustomViewCallback? = null

  override fun onShowCustomView(view: View, callback: CustomViewCallback) {
    videoView = view
    videoCallback = callback
    isVideoFullscreen = true
    webView.visibility = View.INVISIBLE
    container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
  }

  override fun onHideCustomView() {
    if (!isVideoFullscreen) return
    isVideoFullscreen = false
    container.removeView(videoView)
    videoView = null
    webView.visibility = View.VISIBLE
    videoCallback?.onCustomViewHidden()
    videoCallback = null
    listeners.toList().forEach { it() }
  }
}
