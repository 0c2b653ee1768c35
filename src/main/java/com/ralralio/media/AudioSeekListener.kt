package com.ralralio.media

import android.widget.SeekBar
import android.widget.TextView
import app.common.CoroutineHelpers

class AudioSeekListener(
    private val player: AudioPlayer,
    private val timeLabel: TextView
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Seeks on user changes in state 3 and on any change in state 2
        if (fromUser && player.state == 3 || player.state == 2) {
            player.mediaPlayer.seekTo(progress)
            // The label shows the time remaining, which is the duration minus the new position.
            timeLabel.text = CoroutineHelpers.formatTime(player.duration - progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (player.state == 3) {
            // Playback is paused while the thumb is dragged and resumed in onStopTrackingTouch.
            player.mediaPlayer.pause()
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Resumes only in state 3, matching the pause in onStartTrackingTouch
        if (player.state == 3) {
            player.mediaPlayer.start()
        }
    }
}
