package com.ralralio.cordova.camera2

import android.view.View
import java.io.File
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

/**
 * Kind 0 (flash button) cycles the flash mode off, on, auto. Kind 1 (shutter) takes a photo into
 * the destination folder (the cache folder when none is given), through the post-processor when
 * one is set.
 */
internal class FlashOrCaptureClickListener(val fragment: CameraFragment, val kind: Int) : View.OnClickListener {
	override fun onClick(view: View) {
		val controller = fragment.cameraView.controller ?: return
		if (kind == 0) {
			fragment.flashMode = (fragment.flashMode + 1) % 3
			fragment.updateFlashButton(controller)
			return
		}
		view.isEnabled = false
		view.alpha = 0.5F
		TakePressedFeedback(fragment)()
		val task = CompletableDeferred<Unit>()
		fragment.pendingTask = task
		val date = Date()
		val folder = fragment.options.destination?.let { File(it) } ?: view.context.cacheDir
		folder.mkdirs()
		val postProcessor = fragment.postProcessor
		val callback = if (postProcessor != null) {
			TakePhotoCaptureCallback(fragment, File(view.context.cacheDir, "capture.jpg"), folder, postProcessor, date, view, task)
		} else {
			val extension = if (fragment.options.format == 1) ".png" else ".jpg"
			val file = File(folder, UUID.randomUUID().toString().replace("-", "") + extension)
			ConfirmedCaptureCallback(fragment, file, date, view, task)
		}
		controller.takePicture(fragment.executor, callback)
	}
}
