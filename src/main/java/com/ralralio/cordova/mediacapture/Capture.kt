/*
 * Serves the three capture actions. executeAction first checks the needed permission through
 * granted, then either records audio in a dialog with recordAudio or gives the system camera a
 * temp file to write. Each path answers the callback through sendFile, which sends a one-entry
 * JSON array, or through error, which sends {code}.
 */
package com.ralralio.cordova.mediacapture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.objectiflune.captureonthego.R
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import com.ralralio.soundrecorder.AudioRecordingController
import com.ralralio.soundrecorder.VUMeter
import cordova.webview.CordovaHost
import cordova.webview.ResourceApi
import cordova.webview.activity
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media capture: "captureAudio" records with the app's sound recorder (its VU meter shows the level;
 * OK keeps the recording), "captureImage" and "captureVideo" use the system camera. Success is an
 * array of {name, fullPath, type, lastModifiedDate, size}; failure {code}: 3 nothing captured,
 * 4 permission denied.
 */
class Capture(cordova: CordovaHost, private val resourceApi: ResourceApi, private val mediaHandler: (File) -> String)
  : CordovaPluginBase(cordova) {

  /**
   * Known actions return true at once and run later on cordova.executor, so the callback is
   * answered asynchronously. Unknown actions return false.
   */
  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    when (action) {
      "captureAudio" -> cordova.executor.launch {
        if (!granted(Manifest.permission.RECORD_AUDIO, R.string.permission_microphone_rational, callbackContext)) return@launch
        // Missing options or a missing duration give 0.0, which means no time limit.
        recordAudio(args.optJSONObject(0)?.optDouble("duration", 0.0) ?: 0.0, callbackContext)
      }
      "captureImage", "captureVideo" -> cordova.executor.launch {
        if (!granted(Manifest.permission.CAMERA, R.string.permission_camera_rational, callbackContext)) return@launch
        val image = action == "captureImage"
        // For example, an image at millis 1234 becomes "IMG_1234.jpg" in the temp folder.
        val file = File(cordova.tempFile, (if (image) "IMG_" else "VID_") + System.currentTimeMillis() + if (image) ".jpg" else ".mp4")
        val intent = Intent(if (image) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, cordova.getFileUri(file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val (resultCode, data) = cordova.startActivityForResult(intent)
        val returned = data?.data
        // If the camera reports OK without writing the file but returns a content URI, that
        // content is copied into the file so the check below can succeed.
        if (resultCode == Activity.RESULT_OK && !file.exists() && returned != null) {
          cordova.activity.contentResolver.openInputStream(returned)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        // A cancelled capture, or one that left no file, reports CAPTURE_NO_MEDIA_FILES.
        if (resultCode == Activity.RESULT_OK && file.exists()) sendFile(file, if (image) "image/jpeg" else "video/mp4", callbackContext)
        else error(CAPTURE_NO_MEDIA_FILES, callbackContext)
      }
      else -> return false
    }
    return true
  }

  private suspend fun granted(permission: String, reason: Int, callbackContext: CallbackContext): Boolean {
    // A non-empty result counts as granted. Otherwise code 4 is sent here, and the caller must
    // stop without answering again.
    if (cordova.checkPermissions(arrayOf(permission), true, reason).isNotEmpty()) return true
    error(CAPTURE_PERMISSION_DENIED, callbackContext)
    return false
  }

  /** Records until OK, Cancel, or the duration limit in seconds (0: none). */
  private fun recordAudio(duration: Double, callbackContext: CallbackContext) {
    val activity = cordova.activity
    val file = File(cordova.tempFile, "AUD_${System.currentTimeMillis()}.amr")
    val controller = AudioRecordingController(file)
    val layout = LayoutInflater.from(activity).inflate(R.layout.sound_recorder, null)
    val meter = layout.findViewById<VUMeter>(R.id.vumeter).also { it.recorder = controller }
    val time = layout.findViewById<TextView>(R.id.record_time)
    // OK, Cancel, dialog cancel, a recorder error and the time limit can each call finish. The
    // flag lets only the first one stop the recorder and answer the callback, and it also ends the
    // timer loop.
    var done = false
    fun finish(keep: Boolean) {
      if (done) return
      done = true
      controller.stop()
      // A zero-length recording, which includes a file that was never created, is deleted and
      // reported as no media.
      if (keep && file.length() > 0) sendFile(file, "audio/amr", callbackContext)
      else {
        file.delete()
        error(CAPTURE_NO_MEDIA_FILES, callbackContext)
      }
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.capture_audio)
        .setView(layout)
        .setPositiveButton(android.R.string.ok) { _, _ -> finish(true) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> finish(false) }
        .setOnCancelListener { finish(false) }
        .show()
    controller.listener = object : AudioRecordingController.StateListener {
      override fun onStateChanged(newState: Int) {}
      override fun onErrorCode(errorCode: Int) {
        // Dismissing closes the dialog without firing its cancel listener, so finish runs from
        // here alone.
        dialog.dismiss()
        finish(false)
      }
    }
    // Recording starts only after the dialog and error listener exist, so an early error can still
    // dismiss the dialog.
    controller.startRecording(activity, MediaRecorder.OutputFormat.AMR_NB)
    cordova.executor.launch {
      while (!done) {
        // The elapsed time is in whole seconds. For example, 125 s is shown as "2:05".
        val seconds = (System.currentTimeMillis() - controller.startTimeMillis) / 1000
        time.text = String.format("%d:%02d", seconds / 60, seconds % 60)
        meter.invalidate()
        // The check runs every 100 ms on whole seconds, so a duration of 10.5 stops at 11.
        if (duration > 0 && seconds >= duration) {
          dialog.dismiss()
          finish(true)
        }
        delay(100)
      }
    }
  }

  private fun sendFile(file: File, type: String, callbackContext: CallbackContext) {
    val mediaFile = JSONObject()
        .put("name", file.name)
        .put("fullPath", mediaHandler(file))
        .put("type", type)
        .put("lastModifiedDate", file.lastModified())
        .put("size", file.length())
    // The result is always an array, here holding the single captured file.
    callbackContext.success(JSONArray().put(mediaFile))
  }

  /**
   * The error result carries only the numeric code, as {code: 3} or {code: 4}.
   */
  private fun error(code: Int, callbackContext: CallbackContext) =
      callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, JSONObject().put("code", code)))

  companion object {
    const val CAPTURE_NO_MEDIA_FILES = 3
    const val CAPTURE_PERMISSION_DENIED = 4
  }
}
