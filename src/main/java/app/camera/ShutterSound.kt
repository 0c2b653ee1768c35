package app.camera

import android.media.AudioAttributes
import android.media.SoundPool

/** Loads the system's camera shutter sound; a play asked for before it is loaded plays once it is. */
class ShutterSound {
	companion object {
		private const val SOUND_FILE = "/system/media/audio/ui/camera_click.ogg"

		var soundId: Int = 0
		var pendingVolume: Float = 0f
		val soundPool: SoundPool = SoundPool.Builder().setMaxStreams(1)
			.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
			.build()
	}

	init {
		soundPool.setOnLoadCompleteListener { pool, id, status ->
			if (status == 0) {
				soundId = id
				if (pendingVolume > 0f) pool.play(id, pendingVolume, pendingVolume, 0, 0, 1f)
				pendingVolume = 0f
			}
		}
		soundPool.load(SOUND_FILE, 1)
	}
}
