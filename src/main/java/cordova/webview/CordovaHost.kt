package cordova.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import app.util.BackPressHandler
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Host services for the WebView layer: activities, permissions, views, back-press handling and
 * files.
 */
interface CordovaHost {
  val executor: CoroutineScope

  /**
   * Calls the callback with each intent that reaches the host under one of the actions.
   */
  fun addIntentListener(actions: Array<String>, callback: (Intent) -> Unit)

  /**
   * Removes the callback from every action addIntentListener put it under.
   */
  fun removeIntentListener(callback: (Intent) -> Unit)

  /**
   * Suspends until a result comes back, as a pair of result code and optional data intent.
   */
  suspend fun startActivityForResult(intent: Intent): Pair<Int, Intent?>

  suspend fun checkPermissions(
    permissions:  Array<String>,
    reasonRequired: Boolean,
    reason:  Int
  ):  Array<String>

  fun attachView(view: ViewGroup)


  fun onConsoleMessage(cm: ConsoleMessage)



  /**
   * Each registered listener must later be removed with unregisterListener.
   */
  fun registerListener(listener: BackPressHandler)

  fun unregisterListener(listener: BackPressHandler)

  fun reset()

  fun detachView(view: ViewGroup)

  fun getFileUri(file: File): Uri

  fun loadUrl(url: String)

  val hostActivity: Activity

  val tempFile: File

  /**
   * Closes the viewer, as the page's navigator.app.exitApp asks.
   */
  fun exitApp()

}

val CordovaHost.activity: FragmentActivity get() = hostActivity as FragmentActivity
val CordovaHost.coroutineScope: CoroutineScope get() = executor
@JvmName("activityOf") fun CordovaHost.getActivity() = activity
fun CordovaHost.getExecutor() = executor
fun CordovaHost.getTempFile() = tempFile
