/*
 * Handles two page actions: "encode" turns the given text into a QR code returned as a PNG data
 * URL, and "scan" opens a barcode capture screen and reports what it read. Scanning runs as a
 * coroutine on the host's executor. It first settles camera permission and records the outcome in
 * permissionState, so later scans skip the prompt or fail at once. scan turns the page options
 * into intent extras, suspends until the capture activity returns, and maps its result into a JSON
 * object with text, format and cancelled fields.
 */
package com.ralralio.cordova.barcodescanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.objectiflune.captureonthego.R
import cordova.webview.CordovaHost
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.CaptureActivity
import cordova.webview.activity

class BarcodeScanner(cordova: CordovaHost) : CordovaPluginBase(cordova) {
  /**
   * Returns true for every recognised action, even when it reports an error; false marks the
   * action as unknown. For "scan" the answer arrives later through callbackContext.
   */
  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    when (action) {
      "encode" -> {
        // A missing or non-object first argument is reported as an error; true is still returned
        // because the action was recognised.
        val options = args.optJSONObject(0) ?: run {
          callbackContext.error("User did not specify data to encode")
          return true
        }
        val data = options.optString("data")
        if (data.isEmpty()) {
          callbackContext.error("User did not specify data to encode")
          return true
        }
        // The data as a 512 x 512 QR code, answered as a PNG data URL the page can show
        val png = ByteArrayOutputStream()
        BarcodeEncoder().encodeBitmap(data, BarcodeFormat.QR_CODE, 512, 512).compress(Bitmap.CompressFormat.PNG, 100, png)
        callbackContext.success("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
      }
      "scan" -> {
        val options = args.optJSONObject(0)
        // An empty string counts as absent, so no extra is set for it; a missing cameraDirection
        // becomes 0.
        val formats = options?.optString("formats")?.takeIf(String::isNotEmpty)
        val cameraDirection = options?.optInt("cameraDirection", 0) ?: 0
        val saveCapture = options?.optString("saveCapture")?.takeIf(String::isNotEmpty)
        // executeAction returns before this finishes, because the permission prompt and the
        // capture activity both suspend.
        cordova.executor.launch {
          when {
            permissionState > 0 -> scan(cameraDirection, formats, saveCapture, callbackContext)
            permissionState < 0 -> callbackContext.error("Permission denied")
            else -> when (cordova.checkPermissions(arrayOf(Manifest.permission.CAMERA), true, R.string.permission_camera_rational).isNotEmpty()) {
              true -> {
                permissionState = 1
                scan(cameraDirection, formats, saveCapture, callbackContext)
              }
              else -> {
                permissionState = -1
                callbackContext.error("Permission denied")
              }
            }
          }
        }
      }
      else -> return false
    }
    return true
  }

  private suspend fun scan(cameraDirection: Int, formats: String?, saveCapture: String?, callbackContext: CallbackContext) {
    val intent = Intent(cordova.activity, CaptureActivity::class.java)
    // A value of 0 or less leaves SCAN_CAMERA_ID unset: the back camera.
    if (cameraDirection > 0) { intent.putExtra("SCAN_CAMERA_ID", cameraDirection) }
    if (formats != null) { intent.putExtra("SCAN_FORMATS", formats) }
    if (!saveCapture.isNullOrEmpty()) { intent.putExtra("SAVE_CAPTURE", saveCapture) }
    // Suspends until the capture activity finishes and splits its outcome into the result code and
    // the returned intent.
    val (resultCode, result) = cordova.startActivityForResult(intent)
    when {
      // RESULT_OK without a result intent falls through to the "Unexpected error" branch.
      resultCode == Activity.RESULT_OK && result != null -> {
        val text = result.getStringExtra("SCAN_RESULT")
        val format = result.getStringExtra("SCAN_RESULT_FORMAT")
        val tab = JSONObject()
        try {
          tab.put("text", text)
          tab.put("format", format)
          tab.put("cancelled", false)
        } catch (e: JSONException) {
        }
        callbackContext.success(tab)
      }
      // A cancel is reported as success with cancelled set to true, so the page can tell it apart
      // from a failure.
      resultCode == Activity.RESULT_CANCELED -> {
        val tab = JSONObject()
        try {
          tab.put("text", "")
          tab.put("format", "")
          tab.put("cancelled", true)
        } catch (e: JSONException) {
        }
        callbackContext.success(tab)
      }
      else -> callbackContext.error("Unexpected error")
    }
  }

  // camera permission: 1 once granted, -1 once denied, 0 while not yet asked
  var permissionState: Int = 0
}
