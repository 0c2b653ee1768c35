/*
 * Handles a capture that is post-processed instead of confirmed. The raw frame is saved to
 * sourceFilePath on the capture callback's thread. A fragment coroutine then pauses the camera,
 * runs postProcessor into a new uniquely named file in destFolder, deletes the source and delivers
 * the returned bitmap. The finally blocks resume the camera if it was paused, enable the button
 * again and complete task even when a step throws.
 */
package com.ralralio.cordova.camera2

import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import app.camera.ImageSaver
import kotlinx.coroutines.CoroutineName
import java.io.File
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

internal class TakePhotoCaptureCallback(
	val fragment: CameraFragment,
	val sourceFilePath: File,
	private val destFolder: File,
	private val postProcessor: suspend (File, File, Date) -> Bitmap?,
	val photoDate: Date,
	val button: View,
	val task: CompletableDeferred<Unit>): ImageCapture.OnImageCapturedCallback() {

	override fun onCaptureSuccess(image: ImageProxy) {
		// Save the image to a temporary location
		val savedFile = image.use {
			ImageSaver.save(it, sourceFilePath)
		}

		fragment.launch(CoroutineName("CameraFragment")) {

			// Records whether pauseCamera ran, so an early return does not rebind a camera that
			// was never unbound.
			var paused = false
			try {
				if(fragment.isDetached || fragment.activity == null || savedFile == null) {
					return@launch
				}

				// Stop the camera if running
				CameraFragment.pauseCamera(fragment)
				paused = true

				val options = fragment.options
				// Format 1 is PNG
				val fileExtension = if(options.format == 1) ".png" else ".jpg"
				// A random UUID with its hyphens removed gives 32 hex characters, followed by .png
				// when format is 1 and .jpg otherwise.
				val savedFileName = "${UUID.randomUUID().toString().replace("-", "")}$fileExtension"
				val destinationFile = File(destFolder, savedFileName)



				// Post process into the destination file, then delete the source
				val bitmap = postProcessor(savedFile, destinationFile, photoDate)
				// The source is deleted only after postProcessor returns normally.
				sourceFilePath.delete()
				if(bitmap != null) {
					CameraFragment.sendSingleResult(fragment, bitmap, destinationFile)
				}

			} finally {
				try {
					// Resume showing camera preview
					if(paused) CameraFragment.resumeCamera(fragment)

					// Re-enable the button
					button.isEnabled = true
					button.alpha = 1F
				} finally {
					// This inner finally completes the task even if an earlier step of the outer
					// finally throws.
					task.complete(Unit)
				}
			}
		}
	}

	override fun onError(exception: ImageCaptureException) {

		fragment.launch {
			fragment.activity?.also {
				Toast.makeText(it, exception.localizedMessage ?: "Unknown error", Toast.LENGTH_SHORT).show()
			}
			button.isEnabled = true
			button.alpha = 1F
		}
		// Completed immediately, before the toast coroutine runs.
		task.complete(Unit)
	}
}
