/*
 * Confirms a taken photo: one click marks the shared accepted flag, detaches the fragment's
 * config-change listener and saves the bitmap in the fragment's coroutine scope.
 */
package com.ralralio.cordova.camera2

import android.graphics.Bitmap
import android.view.View
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.io.File

// class used to handle the confirm button
class ConfirmClickListener(
  private val accepted: Ref.BooleanRef,
  private val fragment: CameraFragment,
  private val buttonOk: View,
  private val photo: Bitmap,
  private val filePath: File,
  private val backPressed: () -> Unit
) : View.OnClickListener {
  override fun onClick(view: View) {
    accepted.element = true
    fragment.configChangeListener = null
    // Disabling the button keeps a second tap from starting another save.
    buttonOk.isEnabled = false
    fragment.launch {
      saveConfirmedPicture(fragment, photo, filePath, backPressed)
    }
  }
}
