/*
 * Enables the button again after suspending for 1500 ms.
 */
package com.ralralio.cordova.camera2

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun enableSwitchCamButton(button: View) {
	delay(1500)
	button.isEnabled = true
}
