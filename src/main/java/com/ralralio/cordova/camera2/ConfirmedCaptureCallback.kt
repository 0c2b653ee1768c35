/*
 * Handles a capture that may need confirmation from the user. The frame is encoded into destFile
 * on the capture callback's thread. A fragment coroutine then either delivers it at once in fast
 * mode, or pauses the camera and lays a preview with OK and back buttons over it. Each branch
 * completes task, the overlay branch only when the overlay is closed, and closing the overlay
 * resumes the camera.
 */
package com.ralralio.cordova.camera2

import android.animation.LayoutTransition
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import app.camera.ImageSaver
import kotlinx.coroutines.CoroutineName
import com.objectiflune.captureonthego.R
import java.io.File
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class ConfirmedCaptureCallback(
	val fragment: CameraFragment,
	val destFile: File,
	val photoDate: Date,
	val button: View,
	val task: CompletableDeferred<Unit>): ImageCapture.OnImageCapturedCallback() {

	override fun onCaptureSuccess(image: ImageProxy) {
		// image.use closes the ImageProxy once encoding is done, which frees the frame for the
		// camera. A null bitmap means there is nothing to show or deliver.
		val bitmap = image.use {
			val options = fragment.options
			// Format 1 is PNG
			ImageSaver.encode(
				it,
				destFile,
				options.width,
				options.height,
				options.format == 1,
				options.quality,
				options.stamping,
				photoDate
			)
		}

		with(fragment) {
			launch( CoroutineName("CameraFragment")) {
				val activity = fragment.activity
				// Without an activity, the task is still completed so a waiting back press can go
				// ahead.
				if(isDetached || activity == null) {
					task.complete(Unit)
					return@launch
				}

				if(!fragment.options.fast && bitmap != null) {
					// Ask the user for confirmation
					CameraFragment.pauseCamera(fragment)
					// Runs when the overlay closes, whether the photo was accepted or cancelled,
					// and brings the preview back.
					val onCompleted: () -> Unit = {
						task.complete(Unit)

						// Re-enable the button
						button.isEnabled = true
						button.alpha = 1F

						CameraFragment.resumeCamera(fragment)
					}
					// cameraView serves only as the inflation parent. The view is added to
					// myContainer with match-parent params further down.
					val subView = LayoutInflater.from(activity).inflate(R.layout.camera2_photo_confirm, cameraView, false)
					val imageView = subView.findViewById<View>(R.id.image) as ImageView
					imageView.setImageBitmap(bitmap)

					val acceptButton = subView.findViewById<View>(R.id.button_ok)
					val cancelButton = subView.findViewById<View>(R.id.button_back)
					CameraFragment.applyGravity(acceptButton, cancelButton, activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
					configChangeListener = ConfirmPictureConfigListener(acceptButton, cancelButton)

					// A flag shared with the accept listener. The cancel listener sets it to
					// false, so closing the overlay deletes destFile.
					val pressed = Ref.BooleanRef()
					val backPressed = ConfirmPictureBackPressed(pressed, destFile, onCompleted, fragment, subView)
					backPressedAction = backPressed
					acceptButton.setOnClickListener(ConfirmClickListener(pressed, fragment, acceptButton, bitmap, destFile, backPressed))
					cancelButton.setOnClickListener {
						pressed.element = false
						backPressed()
					}
					// A clickable overlay consumes taps, so they do not reach the camera controls
					// underneath.
					subView.isClickable = true
					acceptButton.isEnabled = true
					myContainer.layoutTransition = LayoutTransition()
					myContainer.addView(subView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
				} else {
					// The finally block completes the task even if delivering the result throws or
					// is cancelled.
					try {
						if(bitmap != null) {
							CameraFragment.sendSingleResult(fragment, bitmap, destFile)
						}
						// Re-enable the button
						button.isEnabled = true
						button.alpha = 1F
					} finally {
						task.complete(Unit)
					}
				}
			}
		}
	}

	override fun onError(exception: ImageCaptureException) {
		fragment.launch {
			fragment.activity?.also {
				Toast.makeText(it, exception.localizedMessage ?: "Unknown error", Toast.LENGTH_SHORT).show()
			}
			// Re-enable the button
			button.isEnabled = true
			button.alpha = 1F
		}
		// Completed right away, outside the coroutine, so a waiting back press does not wait for
		// the toast.
		task.complete(Unit)
	}
}
