/*
 * Delivers the confirmed photo as a result, then closes the overlay through backPressed.
 */
package com.ralralio.cordova.camera2

import android.graphics.Bitmap
import java.io.File

internal suspend fun saveConfirmedPicture(
	fragment: CameraFragment,
	photo: Bitmap,
	filePath: File,

	backPressed: () -> Unit
) {
	CameraFragment.sendSingleResult(fragment, photo, filePath)
	backPressed()
}
