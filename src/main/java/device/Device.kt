/*
 * Answers only the "getDeviceInfo" action, sending one JSON object of values read from
 * Settings.Secure and Build through the callback as success, and returns false for any other
 * action without sending anything.
 */
package device

import android.os.Build
import android.provider.Settings
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import cordova.webview.CordovaHost
import cordova.webview.activity
import org.json.JSONArray
import org.json.JSONObject

/** The page's device information: "getDeviceInfo". */
class Device(cordova: CordovaHost) : CordovaPluginBase(cordova) {
  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    if (action != "getDeviceInfo") return false
    val info = JSONObject()
    info.put("uuid", Settings.Secure.getString(cordova.activity.contentResolver, Settings.Secure.ANDROID_ID))
    info.put("version", Build.VERSION.RELEASE)
    info.put("platform", "Android")
    info.put("model", Build.MODEL)
    info.put("manufacturer", Build.MANUFACTURER)
    // Counts as virtual when the build fingerprint contains "generic" or the product name contains
    // "sdk", a plain text check on build strings.
    info.put("isVirtual", Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk"))
    // The serial field always carries Build.UNKNOWN rather than a serial read from the hardware.
    info.put("serial", Build.UNKNOWN)
    info.put("sdkVersion", Build.VERSION.SDK_INT.toString())
    callbackContext.success(info)
    return true
  }
}
