package com.ralralio.cordova.camera2

import app.camera.ShutterSound
import app.util.setAlphaAnimated

internal class TakePressedFeedback(val fragment: CameraFragment) : () -> Unit {
	override fun invoke() {
		// Play the shutter sound, or ask for it to be played once loaded
		val soundId = ShutterSound.soundId
		// A soundId of 0 or below means the sound isn't loaded yet. Full volume is then stored as
		// pending.
		if (soundId > 0) {
			ShutterSound.soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
		} else {
			ShutterSound.pendingVolume = 1f
		}

		// Fades the capture indicator to alpha 0 over 100 ms.
		fragment.captureIndicator.setAlphaAnimated(0f, 100)
	}
}
