/*
 * Reapplies the OK and back button gravity for the new orientation while the confirmation overlay
 * is shown.
 */
package com.ralralio.cordova.camera2

import android.content.res.Configuration
import android.view.View

internal class ConfirmPictureConfigListener(val buttonOk: View, val buttonBack: View): (Configuration) -> Unit {
	override fun invoke(configuration: Configuration) {
		CameraFragment.applyGravity(buttonOk, buttonBack, configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
	}
}
