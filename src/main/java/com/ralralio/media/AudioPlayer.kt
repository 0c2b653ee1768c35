/*
 * Embeds an audio control bar backed by a MediaPlayer into a hotspot view, and tracks progress
 * with an integer state whose values are ordered by readiness. The first update() sets the data
 * source and moves to stopped. Later calls start async preparation when stopped, or resume
 * playback when paused. release() pauses playback, and runPendingActions() resets and frees the
 * player. While playing, a coroutine on uiScope polls the position every 200 ms to refresh the
 * seek bar and the remaining time.
 */
package com.ralralio.media

import app.listener.StopClickListener
import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewSwitcher
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.listener.SwitchClickListener
import app.ui.NavigationClickListener
import playback.MediaBufferingListener
import playback.MediaCompletionListener
import playback.MediaErrorListener
import playback.MediaPreparedListener
import playback.MediaVideoSizeListener
import app.common.CoroutineHelpers.formatTime
import java.util.concurrent.CancellationException

@SuppressLint("ViewConstructor")
class AudioPlayer(
    context: Context,
    val uiScope: CoroutineScope,
    link: MediaHotspot
) : MediaHotspotView(context, link) {

    /**
     * Holds one of the companion constants; getCurrentPosition and isInteractive depend on their
     * numeric order.
     */
    var state = STATE_IDLE
    val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Makes setDataSource run only on the first successful update().
     */
    var sourceSet = false
    /**
     * The polling loop shows the remaining time as this minus the current position; nothing in
     * this class assigns it.
     */
    var duration = 0L

    val controls: PlaybackControls
    /**
     * The view accepts touch interaction only while audio is playing.
     */
    override val isInteractive: Boolean get() = state == STATE_PLAYING

    init {
        // Not attached here, so it can be added at the end of init with an explicit bar height.
        val layout = LayoutInflater.from(context).inflate(R.layout.audio_controller, this, false)
        val switcher: ViewSwitcher = layout.findViewById(R.id.switcher_playback)
        val play = switcher.findViewById<View>(R.id.button_play)
        val seekBar = layout.findViewById<SeekBar>(R.id.seekbar)
        val timeText = layout.findViewById<TextView>(R.id.text_time)
        play.setOnClickListener(NavigationClickListener(11, this))
        // Play and seek start disabled; nothing in this class enables them.
        play.setEnabled(false)
        switcher.findViewById<View>(R.id.button_pause)
            .setOnClickListener(SwitchClickListener(11, this))
        layout.findViewById<View>(R.id.button_stop).setOnClickListener(StopClickListener(7, this))
        seekBar.setOnSeekBarChangeListener(AudioSeekListener(this, timeText))
        seekBar.setEnabled(false)
        controls = PlaybackControls(layout, switcher, play, seekBar, timeText)
        // A failure while configuring the player releases it and is only logged, so construction
        // still completes.
        try {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            mediaPlayer.setAudioAttributes(attributes)
            mediaPlayer.setOnErrorListener(MediaErrorListener(this))
            mediaPlayer.setOnPreparedListener(MediaPreparedListener(this))
            mediaPlayer.setOnBufferingUpdateListener(MediaBufferingListener(this))
            mediaPlayer.setOnVideoSizeChangedListener(MediaVideoSizeListener())
            mediaPlayer.setOnCompletionListener(MediaCompletionListener(this))
        } catch (throwable: Throwable) {
            mediaPlayer.release()
            Log.w("AudioPlayer", throwable.message ?: throwable.javaClass.name)
        }
        // The bar is 44 dp tall; at density 2.0 that is 88 px.
        val barHeight = roundToPixels(44 * context.getResources().getDisplayMetrics().density)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight)
        params.gravity = Gravity.CENTER_VERTICAL
        addView(controls.rootView, params)
    }

    public override fun release() {
        if (state == STATE_PLAYING) {
            mediaPlayer.pause()
            state = STATE_PAUSED
            // Child 0 is the side the update() resume path leaves behind when it shows child 1.
            controls.playbackSwitcher.setDisplayedChild(0)
        }
    }

    public override fun update() {
        if (!sourceSet) {
            try {
                // A missing URI jumps to the catch block, which releases the player and returns to
                // idle.
                val uri = hotspot.uri ?: throw Exception("No URI")
                // Local and content URIs need the context to be resolved
                if (uri.getScheme() != null) {
                    // The file and content schemes go through the Context overload; other schemes
                    // and scheme-less URIs are passed as strings.
                    when (uri.getScheme()) {
                        "file", "content" -> {
                            mediaPlayer.setDataSource(context, uri)
                        }

                        else -> {
                            mediaPlayer.setDataSource(uri.toString())
                        }
                    }
                } else {
                    mediaPlayer.setDataSource(uri.toString())
                }
                sourceSet = true
                state = STATE_STOPPED
            } catch (t: Throwable) {
                Log.w("AudioPlayer", t.message ?: t.javaClass.name)
                mediaPlayer.release()
                state = STATE_IDLE
            }
        }
        if (state == STATE_STOPPED) {
            // Preparation is asynchronous, and its result arrives through the prepared listener
            // registered in init.
            mediaPlayer.prepareAsync()
        } else if (state == STATE_PAUSED) {
            mediaPlayer.start()
            state = STATE_PLAYING
            controls.playbackSwitcher.setDisplayedChild(1)
            // Refresh the seek bar and remaining time while playing
            uiScope.launch {
                // The loop exits on the first tick after the state leaves playing, so the UI can
                // lag by up to 200 ms.
                while (true) {
                    delay(200)
                    if (state != STATE_PLAYING) break
                    val position = mediaPlayer.currentPosition.toLong()
                    controls.seekBar.setProgress(position.toInt())
                    // For example, duration 90000 and position 30000 format a remainder of 60000
                    // ms.
                    controls.timeText.setText(formatTime(duration - position))
                }
            }
        }
        // A snapshot, so the coroutine iterates a fixed list even if the handler collection
        // changes later.
        val handlers = sizeHintHandlers.toList()
        if (!handlers.isEmpty()) {
            // Despite its name, this holds the display density, so at density 3.0 the size hint is
            // 900 by 132 px.
            val width = getResources().getDisplayMetrics().density
            val iconWidth = roundToPixels(width * 300)
            val iconHeight = roundToPixels(width * 44)
            uiScope.launch {
                for (handler in handlers) {
                    handler(iconWidth, iconHeight)
                }
            }
        }
    }

    /**
     * A cancellation from reset is rethrown; any other failure is only logged, and release still
     * runs.
     */
    public override fun runPendingActions() {
        try {
            mediaPlayer.reset()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            Log.w("AudioPlayer", t.message ?: t.javaClass.name)
        }
        mediaPlayer.release()
        state = STATE_IDLE
        super.runPendingActions()
    }

    override fun getCurrentPosition(): Int {
        // Idle and stopped report -1; only paused and playing query the player.
        return if (state >= STATE_PAUSED) mediaPlayer.getCurrentPosition() else -1
    }

    /**
     * On touch down, asks ancestors not to intercept the gesture, so seek-bar drags reach the bar.
     * Returning false leaves children to receive the events.
     */
    public override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true)
        }
        return false
    }

    /**
     * Groups the inflated views so that release(), update() and the polling loop can reach them.
     */
    class PlaybackControls(
        val rootView: View,
        val playbackSwitcher: ViewSwitcher,
        val playButton: View,
        val seekBar: SeekBar,
        val timeText: TextView
    )

    companion object {
        // Player states, in order of readiness
        private val STATE_IDLE = 0
        private val STATE_STOPPED = 1
        private val STATE_PAUSED = 2
        private val STATE_PLAYING = 3
    }
}
