/*
 * Runs takePicture in a coroutine on cordova.executor. It checks the camera permission, starts the
 * capture or picker intent and waits for its result. It then puts the image in a temp file,
 * decodes and scales it with scale, and re-encodes it. Each failure the code checks for sends an
 * error string and returns at once.
 */
package com.ralralio.cordova.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import com.objectiflune.captureonthego.R
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import cordova.webview.CordovaHost
import cordova.webview.activity
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * "takePicture" [quality, destinationType, sourceType, targetWidth, targetHeight, encodingType, ...]:
 * takes a photo with the system camera (sourceType 1) or picks one (0, 2), scales it within the
 * target size and hands it back as base64 data (destinationType 0) or as a file URL (1, 2).
 */
class CameraLauncher(cordova: CordovaHost, private val mediaHandler: (File) -> String) : CordovaPluginBase(cordova) {

  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    if (action != "takePicture") return false
    // Missing or non-numeric arguments fall back to quality 50, a file URL, the camera, no size
    // bound and JPEG.
    val quality = args.optInt(0, 50)
    val destinationType = args.optInt(1, FILE_URI)
    val sourceType = args.optInt(2, CAMERA)
    val targetWidth = args.optInt(3, -1)
    val targetHeight = args.optInt(4, -1)
    // Any encodingType other than 1 gives JPEG.
    val png = args.optInt(5, JPEG) == PNG
    cordova.executor.launch {
      val activity = cordova.activity
      // The name always ends in .jpg. The camera writes into this file through the URI from
      // getFileUri, and a picked image is copied into it.
      val photo = File(cordova.tempFile, "IMG_${System.currentTimeMillis()}.jpg")
      val intent = if (sourceType == CAMERA) {
        // An empty list from checkPermissions is taken as refusal.
        if (cordova.checkPermissions(arrayOf(Manifest.permission.CAMERA), true, R.string.permission_camera_rational).isEmpty()) {
          callbackContext.error(PERMISSION_DENIED)
          return@launch
        }
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, cordova.getFileUri(photo))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      } else {
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
      }
      val (resultCode, data) = cordova.startActivityForResult(intent)
      if (resultCode != Activity.RESULT_OK) {
        callbackContext.error(NO_IMAGE)
        return@launch
      }
      val picked = data?.data
      if (sourceType != CAMERA) {
        if (picked == null) {
          callbackContext.error(NO_IMAGE)
          return@launch
        }
        // With no stream from the resolver nothing is written, so decodeFile returns null and
        // NO_IMAGE is sent.
        activity.contentResolver.openInputStream(picked)?.use { input -> photo.outputStream().use { input.copyTo(it) } }
      }
      val bitmap = BitmapFactory.decodeFile(photo.path)?.let { scale(it, targetWidth, targetHeight) }
      if (bitmap == null) {
        callbackContext.error(NO_IMAGE)
        return@launch
      }
      val format = if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
      if (destinationType == DATA_URL) {
        val bytes = ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()
        photo.delete()
        callbackContext.success(Base64.encodeToString(bytes, Base64.NO_WRAP))
      } else {
        // For JPEG this is the same file as photo (IMG_42.jpg), so the scaled image overwrites its
        // source after decoding has finished, and the check below keeps it. For PNG it is
        // IMG_42.png, and the .jpg source is deleted.
        val result = File(cordova.tempFile, photo.nameWithoutExtension + if (png) ".png" else ".jpg")
        result.outputStream().use { bitmap.compress(format, quality, it) }
        if (result != photo) photo.delete()
        callbackContext.success(mediaHandler(result))
      }
    }
    return true
  }

  /** Scaled to fit within the target, keeping the aspect ratio; a size of 0 or less sets no bound. */
  private fun scale(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
    // Example: 4000x3000 with target 800x800 gives factor min(0.2, 0.267) = 0.2, so 800x600. With
    // target 1000x-1 the factor is 0.25, giving 1000x750.
    if (targetWidth <= 0 && targetHeight <= 0) return bitmap
    val factor = minOf(
        if (targetWidth > 0) targetWidth.toFloat() / bitmap.width else Float.MAX_VALUE,
        if (targetHeight > 0) targetHeight.toFloat() / bitmap.height else Float.MAX_VALUE)
    // A factor of 1 or more would enlarge the image, so an image already within the target is
    // returned unchanged.
    if (factor >= 1f) return bitmap
    return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * factor).toInt()), maxOf(1, (bitmap.height * factor).toInt()), true)
  }

  companion object {
    const val DATA_URL = 0
    const val FILE_URI = 1
    const val CAMERA = 1
    const val JPEG = 0
    const val PNG = 1
    const val NO_IMAGE = "No Image Selected"
    const val PERMISSION_DENIED = "Permission denied"
  }
}
