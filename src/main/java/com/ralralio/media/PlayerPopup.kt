/*
 * Shows a focusable popup sized to wrap its content, holding either a MediaHotspotView built by
 * UriChecks or, when none is built, a WebView loading the link's URI. create accepts only links
 * whose path ends in a known video or audio extension and wires the player and popup so that
 * dismissing one closes the other. Every show override calls the base show first and then
 * startPlay, which sizes the content view from the link and starts the player.
 */
package com.ralralio.media

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.PopupWindow
import common.fileExtension
import kotlinx.coroutines.CoroutineScope
import playback.UriChecks
import kotlin.math.roundToInt

/**
 * Popup window that shows a media player, or a web view, for a link.
 */
class PlayerPopup(
    private val link:MediaHotspot,
    contentView:ViewGroup) : PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
{
    /**
     * Sizes the content view after showing; a missing layout is replaced by zero-sized margin
     * params before the width and height are set.
     */
    private fun startPlay()
    {
        val view = contentView
        val context = view.context
        val width = link.width
        val height = link.height
        val metrics = context.resources.displayMetrics
        val params = view.layoutParams ?: ViewGroup.MarginLayoutParams(0, 0)
        val player = view as? MediaHotspotView

        if (width > 0 && height > 0) {
            params.width = (width * metrics.density).roundToInt()
            params.height = (height * metrics.density).roundToInt()
        }
        else {
            // A player without a link size starts at 100 dp square and follows its own size hints;
            // a web view falls back to a fixed 600 dp square.
            if (player != null) {
                params.width = (100 * metrics.density).roundToInt()
                params.height = (100 * metrics.density).roundToInt()

                player.sizeHintHandlers.add { w, h ->
                    player.layoutParams = player.layoutParams?.apply {
                        this.width = w
                        this.height = h
                    } ?: ViewGroup.LayoutParams(w, h)
                }
            }
            else {
                params.width = (600 * metrics.density).roundToInt()
                params.height = (600 * metrics.density).roundToInt()
            }
        }

        view.layoutParams = params
        player?.update()
    }

    override fun showAsDropDown(anchor:View, xOff:Int, yOff:Int)
    {
        super.showAsDropDown(anchor, xOff, yOff)
        startPlay()
    }

    override fun showAtLocation(parent:View, gravity:Int, x:Int, y:Int)
    {
        super.showAtLocation(parent, gravity, x, y)
        startPlay()
    }

    override fun showAsDropDown(anchor:View)
    {
        super.showAsDropDown(anchor)
        startPlay()
    }

    companion object {
        const val NO_FLAGS = 0

        /** Creates and returns a popup window for the indicated link, or null when the link is not supported. */
        fun create(
            context:Context,
            uiScope:CoroutineScope,
            bundleId:String,
            owner:String,
            link:MediaHotspot) : PlayerPopup?
        {
            val uri = link.uri ?: return null
            // The extension is lowercased before lookup, so a path ending in an upper case
            // extension matches its lower case entry; a path without an extension or without a
            // path gives false.
            val supported = link.uri?.run {
                path?.let { fileExtension(it).lowercase() }?.let {
                    if (it.isNotEmpty() && (UriChecks.videoExtensions.contains(it) || UriChecks.audioExtensions.contains(it))) {
                        return@run true
                    }
                }
                return@run false
            } ?: false

            if (!supported)
                return null

            // The web view is only reached for a supported extension when no popup player can be
            // created for it.
            val view = UriChecks.createPopupPlayer(context, uiScope, bundleId, owner, link) ?: WebView(context).apply {
                loadUrl(uri.toString())
            }

            return PlayerPopup(link, view).apply {
                if (view is MediaHotspotView) {
                    // For a player, dismissing the popup closes it, and a close request from the
                    // player dismisses the popup.
                    setOnDismissListener { view.runPendingActions() }
                    view.pendingActions.add { dismiss() }
                }
            }
        }
    }
}
