/*
 * Closes the confirmation overlay: it deletes the photo unless accepted, runs onCompleted, removes
 * the view and clears the fragment's overlay hooks.
 */
package com.ralralio.cordova.camera2

import android.view.View
import java.io.File
import kotlin.jvm.internal.Ref

internal class ConfirmPictureBackPressed(
	val accepted: Ref.BooleanRef,
	val filePath: File,
	val onCompleted: () -> Unit,
	val fragment: CameraFragment,
	val view: View
): () -> Unit {
	override fun invoke() {
		if(!accepted.element) {
			filePath.delete()
		}
		onCompleted()
		fragment.myContainer.removeView(view)
		fragment.myContainer.layoutTransition = null
		fragment.backPressedAction = null
		fragment.configChangeListener = null
	}
}
