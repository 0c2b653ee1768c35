package com.ralralio.media

import android.widget.SeekBar
import android.widget.TextView
import app.common.CoroutineHelpers

class MovieSeekListener(
    private val player: MoviePlayer,
    private val timeLabel: TextView
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Seeks on user changes in state 4 and on any change in state 3
        if (fromUser && player.state == 4 || player.state == 3) {
            // The label shows the time remaining, which is the duration minus the new position.
            player.mediaPlayer.seekTo(progress)
            timeLabel.text = CoroutineHelpers.formatTime(player.duration - progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (player.state == 4) {
            // Playback is paused while the thumb is dragged and resumed in onStopTrackingTouch.
            player.mediaPlayer.pause()
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Resumes only in state 4, matching the pause in onStartTrackingTouch
        if (player.state == 4) {
            player.mediaPlayer.start()
        }
    }
}
