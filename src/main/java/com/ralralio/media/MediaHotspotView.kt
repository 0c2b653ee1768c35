/*
 * Base view for showing a media hotspot inside a frame layout. Subclasses supply update and may
 * override position, release, interactivity and tap handling. By default stop only runs and clears
 * the queued pending actions. scaleToPage places the hotspot on a page.
 */
package com.ralralio.media

import android.content.Context
import android.graphics.RectF
import android.widget.FrameLayout

abstract class MediaHotspotView(context: Context, val hotspot: MediaHotspot) : FrameLayout(context) {

    abstract fun update()

    /** Returns the current playback position, or -1 if not available. */
    open fun getCurrentPosition(): Int = -1

    open fun release() {}

    /** Stops playing and closes the player. */
    open fun stop() = runPendingActions()

    open var uiProfileRequestCallback: UiProfileRequestCallback? = null

    open val isInteractive: Boolean get() = false

    val sizeHintHandlers: MutableList<(Int, Int) -> Unit> = ArrayList()
    open fun addTapHandler(handler: (Int, Int) -> Unit) {}

    val pendingActions = ArrayList<(MediaHotspotView) -> Unit>()
    open fun runPendingActions() {
        // The list is cleared before running, so actions may queue new ones
        val actions = pendingActions.toList()
        pendingActions.clear()
        for (action in actions) {
            action(this)
        }
    }

    /**
     * The hotspot rect holds fractions of the page. For example, rect (0.25, 0.5, 0.75, 1.0) on a
     * page at left 100, top 0, 400 wide and 800 high gives left 200, top 400, right 400, bottom
     * 800.
     */
    fun scaleToPage(pageRect: RectF): RectF {
        val r = RectF(hotspot.rect)
        r.left = pageRect.width() * r.left + pageRect.left
        r.right = pageRect.width() * r.right + pageRect.left
        r.top = pageRect.height() * r.top + pageRect.top
        r.bottom = pageRect.height() * r.bottom + pageRect.top
        return r
    }

    interface UiProfileRequestCallback {
        fun setUiVisible(visible: Boolean)

        fun getUiFlags(): Int

        fun getSystemUiFlags(): Int
    }
}
