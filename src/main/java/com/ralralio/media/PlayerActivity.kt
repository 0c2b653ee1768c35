/*
 * Hosts one MediaHotspotView filling the window in fullscreen mode, or sized from the link's
 * dimensions otherwise. onCreate reads the intent extras and the restored position, onStart builds
 * the player through UriChecks, and onStop and onDestroy tear it down through releasePlayer. The
 * player's pending actions finish the activity, and onPause stores the playback position so the
 * next onStart, or a recreated activity via the saved state, can resume from it. In fullscreen, a
 * configuration change resizes the player to the real display size after the next layout pass.
 */
package com.ralralio.media

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import playback.UriChecks
import app.util.RalralioActivity
import kotlin.math.roundToInt

/**
 * Hosts a media player, optionally in fullscreen mode.
 */
open class PlayerActivity : RalralioActivity()
{
    private var bundleId:String? = null
    private var link:MediaHotspot? = null
    private var owner:String = ""
    private var fullscreen:Boolean = false
    protected var player:MediaHotspotView? = null
    /**
     * Playback position passed to the player factory; updated in onPause and written to the saved
     * state under "pos".
     */
    private var position:Int = 0

    override fun onCreate(savedState:Bundle?)
    {
        super.onCreate(savedState)

        intent.let {
            bundleId = it.getStringExtra("bundleid")
            owner = it.getStringExtra("owner") ?: ""
            link = it.getParcelableExtra("link")
            fullscreen = it.getBooleanExtra("fullscr", false)

            // A restored state wins over the intent, so a recreated activity resumes where it
            // paused rather than at the launch position.
            position = if (savedState == null) {
                it.getIntExtra("pos", 0)
            }
            else {
                savedState.getInt("pos", 0)
            }
        }

        if (fullscreen) {
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }

    /**
     * Called on each onStart; does nothing without both a link and a bundle id, and finishes the
     * activity when the factory returns no player.
     */
    open fun onCreatePlayer() {
        val link = this.link
        val id = bundleId

        if (link == null || id == null) {
            return
        }

        val player = UriChecks.createActivityPlayer(this, this, link, id, owner, fullscreen, position)

        if (player == null) {
            finish()
            return
        }

        this.player = player
        // A close request from the player finishes the activity.
        player.pendingActions.add { finish() }

        if (fullscreen) {
            setContentView(player, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        else {
            val linkWidth = link.width
            val linkHeight = link.height
            val metrics = resources.displayMetrics

            // Link sizes are taken as dp: a 320 by 180 link at density 2.0 becomes a 640 by 360
            // pixel view.
            if (linkWidth > 0 && linkHeight > 0) {
                setContentView(player, FrameLayout.LayoutParams(
                    (linkWidth * metrics.density).roundToInt(),
                    (linkHeight * metrics.density).roundToInt()))
            }
            else {
                // Without a usable size the player starts as a 100 dp square (200 px at density
                // 2.0) until it reports its own size.
                setContentView(player, FrameLayout.LayoutParams(
                    (100 * metrics.density).roundToInt(),
                    (100 * metrics.density).roundToInt()))
                // Each size hint replaces the layout params with the reported width and height as
                // they are.
                player.sizeHintHandlers.add { width, height ->
                    player.layoutParams = FrameLayout.LayoutParams(width, height)
                }
            }
        }
    }

    /**
     * The pending actions are cleared before they run, so tearing the player down drops the finish
     * callback from onCreatePlayer instead of closing the activity.
     */
    private fun releasePlayer() {
        val player = this.player

        if (player != null) {
            player.pendingActions.clear()
            player.runPendingActions()
            val layout = findViewById<FrameLayout>(android.R.id.content)
            layout.removeView(player)
            this.player = null
        }
    }

    override fun onStart()
    {
        super.onStart()

        if (link != null) {
            onCreatePlayer()
        }
    }

    override fun onResume()
    {
        super.onResume()

        player?.update()
    }

    override fun onPause()
    {
        player?.let {
            val player = this.player

            if (player != null) {
                // In multi-window mode on API 24 and later the activity can be paused while still
                // visible, so the player is kept; otherwise it is released and its position kept.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode) {
                    player.release()
                    position = player.getCurrentPosition()
                }
            }
        }

        super.onPause()
    }

    override fun onStop()
    {
        // The player is rebuilt in the next onStart, so it is removed here to avoid holding two.
        releasePlayer()
        super.onStop()
    }

    override fun onSaveInstanceState(savedState:Bundle)
    {
        super.onSaveInstanceState(savedState)
        savedState.putInt("pos", position)
    }

    override fun onDestroy()
    {
        releasePlayer()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig:Configuration)
    {
        super.onConfigurationChanged(newConfig)

        val player = this.player

        // Only fullscreen players follow the display size; the listener waits for the next layout
        // so the new window metrics are in effect.
        if (fullscreen && player != null) {
            val treeObserver = player.viewTreeObserver
            treeObserver.addOnGlobalLayoutListener(LayoutSizer(treeObserver, this))
        }
    }

    private class LayoutSizer(private val observer:ViewTreeObserver, private val activity:PlayerActivity) :
        ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout()
        {
            // Removed first, so the listener runs once per configuration change.
            observer.removeOnGlobalLayoutListener(this)

            activity.player?.let { player ->
                // resize the player to the full display size
                val size = Point()
                activity.windowManager.defaultDisplay.getRealSize(size)

                player.layoutParams.let {
                    it.width = size.x
                    it.height = size.y
                    player.layoutParams = it
                }
            }
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
