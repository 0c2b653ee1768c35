package com.ralralio.cordova.camera2

import android.Manifest
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.objectiflune.captureonthego.R
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import app.util.BackPressHandler
import com.ralralio.imageproc.DeskewFragment
import cordova.webview.CordovaHost
import cordova.webview.activity
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app camera: "takePicture" opens CameraFragment over the page with the options object's
 * settings; with "deskew" each photo goes through the deskew dialog first. Each photo comes back as {file, thumbnail} (thumbnail only with "tbext") with the
 * callback kept; Back closes the screen and sends the final list of files. "permission denied"
 * is the error when the camera is refused.
 */
class Camera2(cordova: CordovaHost, private val mediaHandler: (File) -> String) : CordovaPluginBase(cordova) {

	override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
		if (action != "takePicture") return false
		val options = args.optJSONObject(0) ?: JSONObject()
		cordova.executor.launch {
			if (cordova.checkPermissions(arrayOf(Manifest.permission.CAMERA), true, R.string.permission_camera_rational).isEmpty()) {
				callbackContext.error("permission denied")
				return@launch
			}
			show(fragmentOf(options), callbackContext)
		}
		return true
	}

	private fun fragmentOf(options: JSONObject) = CameraFragment().apply {
		arguments = Bundle().apply {
			putInt("width", options.optInt("width", -1))
			putInt("height", options.optInt("height", -1))
			putInt("format", options.optInt("format", 0))
			putInt("quality", options.optInt("quality", 50))
			putBoolean("fast", options.optBoolean("fast", true))
			putInt("camdir", options.optInt("camdir", -1))
			options.optJSONArray("stamp")?.let { stamp -> putStringArray("stamp", Array(stamp.length()) { stamp.optString(it) }) }
			putString("tbext", options.optString("tbext").takeIf(String::isNotEmpty))
			putInt("tbwidth", options.optInt("tbwidth"))
			putInt("tbheight", options.optInt("tbheight"))
			putString("dest", options.optString("dest").takeIf(String::isNotEmpty) ?: cordova.tempFile.absolutePath)
		}
		if (options.optBoolean("deskew")) postProcessor = { source, dest, _ ->
			DeskewFragment.deskew(cordova.activity, source, dest, maxOf(options.optInt("width"), 0), maxOf(options.optInt("height"), 0),
				if (options.optInt("format") == 1) "image/png" else "image/jpeg", options.optInt("quality", 50))
		}
	}

	private fun show(fragment: CameraFragment, callbackContext: CallbackContext) {
		// The viewer's own screen, where its activity offers Back to the child in content_frame and to the handlers
		val manager = (cordova as Fragment).childFragmentManager
		fragment.captureCallback = { file ->
			val result = JSONObject().put("file", mediaHandler(file))
			val thumbExt = fragment.options.thumbnailSpec?.extension?.trim()
			val thumb = File("${file.absolutePath}$thumbExt")
			if (thumbExt != null && thumb.exists()) result.put("thumbnail", mediaHandler(thumb))
			callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, result).apply { keepCallback = true })
		}
		// Back goes to the camera screen first; once it lets the press through, the screen closes.
		val backHandler = object : BackPressHandler {
			override fun handleBackPress(): Boolean {
				if (fragment.handleBackPress()) return true
				cordova.unregisterListener(this)
				manager.beginTransaction().remove(fragment).commitAllowingStateLoss()
				callbackContext.success(JSONArray(fragment.savedFiles.map(mediaHandler)))
				return true
			}
		}
		manager.beginTransaction().add(R.id.content_frame, fragment).commitNow()
		cordova.registerListener(backHandler)
	}
}
