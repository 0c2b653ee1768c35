package playback

import android.media.MediaPlayer
import android.util.Log
import com.ralralio.media.AudioPlayer

// The MediaPlayer listeners of AudioPlayer. Its states: 0 idle, 1 stopped, 2 paused, 3 playing.

/** A failed load or playback leaves the player idle and without a source, so play sets it again; the error counts as handled. */
class MediaErrorListener(private val player: AudioPlayer) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.w("AudioPlayer", "error $what/$extra")
        mp.reset()
        player.sourceSet = false
        player.state = 0
        player.controls.playbackSwitcher.displayedChild = 0
        return true
    }
}

/** Once loaded, the controls get the duration and are enabled, and playback starts. */
class MediaPreparedListener(private val player: AudioPlayer) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        player.duration = mp.duration.toLong()
        player.controls.seekBar.max = mp.duration
        player.controls.seekBar.isEnabled = true
        player.controls.playButton.isEnabled = true
        player.state = 2
        player.update()
    }
}

/** Shows how much of a stream is loaded as the seek bar's secondary progress. */
class MediaBufferingListener(private val player: AudioPlayer) : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        player.controls.seekBar.secondaryProgress = player.controls.seekBar.max * percent / 100
    }
}

/** Audio has no picture: a size change is ignored. */
class MediaVideoSizeListener : MediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {}
}

/** At the end the player goes back to paused at the start, showing the play button. */
class MediaCompletionListener(private val player: AudioPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        player.state = 2
        player.controls.seekBar.progress = 0
        player.controls.playbackSwitcher.displayedChild = 0
    }
}
