/*
 * Keeps one page callback open and answers it with the connection type read from
 * ConnectivityManager, once at once on the request and again on each connectivity broadcast. The
 * receiver is registered only on the first request and held in a field so onDestroy can unregister
 * it. Each result sets keepCallback so the same callback can receive later sends.
 */
package network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ralralio.cordova.CallbackContext
import com.ralralio.cordova.CordovaPluginBase
import com.ralralio.cordova.PluginResult
import cordova.webview.CordovaHost
import cordova.webview.activity
import org.json.JSONArray

/**
 * The page's connection type: "getConnectionInfo" answers "wifi", "ethernet", "cellular" or "none"
 * now and again whenever the connection changes.
 */
class NetworkStatus(cordova: CordovaHost) : CordovaPluginBase(cordova) {
  /**
   * Only the most recent caller is kept; an earlier callback stops getting updates once a new
   * request replaces it.
   */
  private var connectionCallback: CallbackContext? = null
  private var receiver: BroadcastReceiver? = null

  override fun executeAction(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
    if (action != "getConnectionInfo") return false
    connectionCallback = callbackContext
    // Registering once keeps repeated requests from adding receivers that would each send on every
    // change.
    if (receiver == null) {
      val changeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = sendType()
      }
      receiver = changeReceiver
      @Suppress("DEPRECATION")
      cordova.activity.registerReceiver(changeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
    sendType()
    return true
  }

  fun connectionType(): String {
    val manager = cordova.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or one without capabilities, counts as none.
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return TYPE_NONE
    // Transports are tested in the order wifi, ethernet, cellular, so a network with both wifi and
    // cellular reports wifi; any other transport gives unknown.
    return when {
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TYPE_WIFI
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TYPE_ETHERNET
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TYPE_CELLULAR
      else -> TYPE_UNKNOWN
    }
  }

  private fun sendType() {
    connectionCallback?.sendPluginResult(PluginResult(PluginResult.Status.OK, connectionType()).also { it.keepCallback = true })
  }

  override fun onDestroy() {
    // Unregisters only when a receiver exists, and clears the field so a later request registers a
    // new one.
    receiver?.let { cordova.activity.unregisterReceiver(it) }
    receiver = null
  }

  companion object {
    const val TYPE_WIFI = "wifi"
    const val TYPE_ETHERNET = "ethernet"
    const val TYPE_CELLULAR = "cellular"
    const val TYPE_UNKNOWN = "unknown"
    const val TYPE_NONE = "none"
  }
}
