/*
 * A Cordova plugin that streams battery status to one page callback. start registers a receiver
 * for battery broadcasts and keeps the callback open, so every broadcast reports through it. stop
 * and onDestroy unregister the receiver and drop both references, after which a new start is
 * accepted.
 */
package battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import cordova.webview.CordovaHost
import cordova.webview.activity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's battery status: "start" reports {level, isPlugged} now and on every change, "stop"
 * ends the reports.
 */
class Battery(cordova: CordovaHost) : CordovaPluginBase(cordova) {
  private var receiver: BroadcastReceiver? = null
  private var statusCallback: CallbackContext? = null

  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    when (action) {
      "start" -> {
        // Only one listener runs at a time. A second start gets an error and leaves the first one
        // running.
        if (statusCallback != null) {
          callbackContext.error("Battery listener already running.")
          return true
        }
        statusCallback = callbackContext
        val batteryReceiver = object : BroadcastReceiver() {
          override fun onReceive(context: Context, intent: Intent) = sendStatus(intent, true)
        }
        receiver = batteryReceiver
        // The receiver gets the sticky status at once: the first report.
        cordova.activity.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      }
      "stop" -> {
        stop()
        callbackContext.success()
      }
      else -> return false
    }
    return true
  }

  private fun sendStatus(intent: Intent, keepCallback: Boolean) {
    val status = JSONObject()
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    // The level is a percentage of the scale: level 45 of scale 50 reports 90. A scale of 0 or
    // less reports the raw level.
    status.put("level", if (scale > 0) level * 100 / scale else level)
    // EXTRA_PLUGGED is 0 on battery and positive when plugged in. A missing extra reads as -1,
    // which gives false.
    status.put("isPlugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0)
    // keepCallback leaves the page's callback open for later reports.
    statusCallback?.sendPluginResult(PluginResult(PluginResult.Status.OK, status).also { it.keepCallback = keepCallback })
  }

  private fun stop() {
    // A null receiver, as before start or after a stop, skips unregistering, so repeated stops do
    // nothing more.
    receiver?.let { cordova.activity.unregisterReceiver(it) }
    receiver = null
    statusCallback = null
  }

  override fun onDestroy() = stop()
}
