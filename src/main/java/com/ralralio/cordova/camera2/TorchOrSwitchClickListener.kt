/*
 * Handles button clicks that flip state kept on CameraFragment and push it to the fragment's
 * camera controller. Clicks made before the controller exists do nothing.
 */
package com.ralralio.cordova.camera2

import android.view.View
import androidx.camera.core.CameraSelector
import kotlinx.coroutines.launch

/** Kind 0 (torch button) toggles the torch. Kind 1 switches between the back and front cameras. */
internal class TorchOrSwitchClickListener(val fragment: CameraFragment, val kind: Int) : View.OnClickListener {
	override fun onClick(view: View) {
		val controller = fragment.cameraView.controller ?: return
		if (kind == 0) {
			fragment.torchOn = !fragment.torchOn
			fragment.updateTorchButton(controller)
			return
		}
		fragment.cameraFacing = if (fragment.cameraFacing == CameraSelector.LENS_FACING_BACK)
			CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
		controller.cameraSelector = CameraSelector.Builder().requireLensFacing(fragment.cameraFacing).build()
		// The button is disabled here and handed to enableSwitchCamButton, launched in the
		// fragment's coroutine scope.
		view.isEnabled = false
		fragment.launch { enableSwitchCamButton(view) }
	}
}
