/*
 * Drives one MediaPlayer through the companion's states IDLE, STOPPED, PREPARING, PAUSED and
 * PLAYING, whose order lets state >= PAUSED mean a prepared player. The first update() sets the
 * data source and starts async preparation. The prepared listener moves the player to PAUSED and
 * calls update() again, which starts playback and a uiScope coroutine that refreshes the seek bar
 * and remaining time every 200 ms while PLAYING. release() pauses, runPendingActions() releases
 * the player for good, and until then the surface callbacks attach or detach its display.
 */
package com.ralralio.media

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewSwitcher
import app.common.CoroutineHelpers
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Video player: the movie on a surface with the playback bar (play/pause, close, seek bar,
 * remaining time) at the bottom. A tap on the movie shows or hides the bar.
 */
@SuppressLint("ViewConstructor")
class MoviePlayer(
    context: Context,
    val uiScope: CoroutineScope,
    link: MediaHotspot
) : MediaHotspotView(context, link), SurfaceHolder.Callback {

    /**
     * Always one of the companion's constants; an error puts it back to IDLE.
     */
    var state = IDLE
    val mediaPlayer = MediaPlayer()
    /**
     * In ms, set once preparation ends; the remaining time shown is duration minus position.
     */
    var duration = 0L
    /** Where playback starts once the movie is loaded, in ms (a recreated player activity's). */
    var startPosition = 0
    /**
     * Set once the player is released, after which the surface callbacks must not call setDisplay
     * on it.
     */
    private var closed = false

    private val surfaceView = SurfaceView(context)
    private val controls = LayoutInflater.from(context).inflate(R.layout.audio_controller, this, false)
    private val switcher: ViewSwitcher = controls.findViewById(R.id.switcher_playback)
    private val seekBar: SeekBar = controls.findViewById(R.id.seekbar)
    private val timeText: TextView = controls.findViewById(R.id.text_time)

    override val isInteractive: Boolean get() = state == PLAYING

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        surfaceView.holder.addCallback(this)
        // Play calls update(), pause calls release(), and the stop button closes the player
        // through runPendingActions().
        controls.findViewById<View>(R.id.button_play).setOnClickListener { update() }
        controls.findViewById<View>(R.id.button_pause).setOnClickListener { release() }
        controls.findViewById<View>(R.id.button_stop).setOnClickListener { runPendingActions() }
        seekBar.setOnSeekBarChangeListener(MovieSeekListener(this, timeText))
        // Stays disabled until preparation supplies the duration used as its max.
        seekBar.isEnabled = false
        mediaPlayer.setOnPreparedListener {
            duration = it.duration.toLong()
            seekBar.max = it.duration
            seekBar.isEnabled = true
            state = PAUSED
            if (startPosition > 0) it.seekTo(startPosition)
            // With state now PAUSED, this update() starts playback at once, so one tap on play
            // loads and plays the movie.
            update()
        }
        mediaPlayer.setOnCompletionListener {
            state = PAUSED
            seekBar.progress = 0
            // Child 0 is the one release() shows; child 1 is shown while playing.
            switcher.displayedChild = 0
        }
        // Returning true marks the error as handled, so the completion listener is not called;
        // after reset() the player can take a data source again, so the next update() reloads the
        // movie.
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            Log.w(TAG, "error $what/$extra")
            mp.reset()
            state = IDLE
            switcher.displayedChild = 0
            true
        }
        mediaPlayer.setOnVideoSizeChangedListener { _, width, height ->
            sizeHintHandlers.toList().forEach { it(width, height) }
        }
    }

    /** Loads the movie on the first call, then plays it from where it stopped. */
    override fun update() {
        // If setDataSource throws, state stays IDLE, nothing after it runs, and the next update()
        // tries again.
        if (state == IDLE) {
            try {
                val uri = hotspot.uri ?: throw Exception("No URI")
                mediaPlayer.setDataSource(context, uri)
                state = STOPPED
            } catch (t: Throwable) {
                Log.w(TAG, t.message ?: t.javaClass.name)
            }
        }
        // In PREPARING or PLAYING, update() does nothing.
        if (state == STOPPED) {
            state = PREPARING
            mediaPlayer.prepareAsync()
        } else if (state == PAUSED) {
            mediaPlayer.start()
            state = PLAYING
            switcher.displayedChild = 1
            uiScope.launch {
                // Ends when state leaves PLAYING through a pause, completion, error or close.
                while (state == PLAYING) {
                    val position = mediaPlayer.currentPosition.toLong()
                    seekBar.progress = position.toInt()
                    // For example, with a duration of 90000 and a position of 30000, 60000 ms are
                    // shown as left.
                    timeText.text = CoroutineHelpers.formatTime(duration - position)
                    delay(200)
                }
            }
        }
    }

    /** Pauses, keeping the position for the next update(). */
    override fun release() {
        if (state == PLAYING) {
            mediaPlayer.pause()
            state = PAUSED
            switcher.displayedChild = 0
        }
    }

    /**
     * Gives -1 before preparation or after an error or close.
     */
    override fun getCurrentPosition(): Int = if (state >= PAUSED) mediaPlayer.currentPosition else -1

    override fun runPendingActions() {
        // Setting IDLE first makes the progress loop exit instead of reading the position of a
        // released player.
        state = IDLE
        closed = true
        mediaPlayer.release()
        super.runPendingActions()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // visible is the new state: true when the bar was hidden and is now shown.
            val visible = controls.visibility != View.VISIBLE
            controls.visibility = if (visible) View.VISIBLE else View.GONE
            uiProfileRequestCallback?.setUiVisible(visible)
        }
        // Consuming every event is what lets ACTION_UP reach this view.
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!closed) mediaPlayer.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (!closed) mediaPlayer.setDisplay(null)
    }

    companion object {
        private const val TAG = "MoviePlayer"
        const val IDLE = 0
        const val STOPPED = 1
        const val PREPARING = 2
        const val PAUSED = 3
        const val PLAYING = 4
    }
}
