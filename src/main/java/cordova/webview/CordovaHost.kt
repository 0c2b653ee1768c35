package cordova.webview

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import app.util.BackPressHandler
import app.functions.UnaryFunction
import com.ralralio.cotg.viewer.FormViewerActivity
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Host services for the WebView layer: activities, permissions, views, back-press handling and
 * files.
 */
interface CordovaHost {
  val executor: CoroutineScope

  fun setResultCallback(callback: UnaryFunction<in Intent?, Unit>)

  /**
   * Suspends until a result comes back, as a pair of result code and optional data intent.
   */
  suspend fun startActivityForResult(intent: Intent?): Pair<Int, Intent?>

  suspend fun checkPermissions(
    permissions:  Array<String>,
    reasonRequired: Boolean,
    reason:  Int
  ):  Array<String>

  fun requestPermissions(permissions: Array<String>, callback: UnaryFunction<in Intent?, Unit>)

  fun attachView(view: ViewGroup?)


  fun onConsoleMessage(cm: ConsoleMessage?)



  /**
   * Each registered listener must later be removed with unregisterListener.
   */
  fun registerListener(listener: BackPressHandler)

  fun unregisterListener(listener: BackPressHandler)

  fun reset()

  fun detachView(view: ViewGroup?)

  fun getFileUri(file: File?): Uri

  fun loadUrl(url: String)

  val activity: FormViewerActivity

  val tempFile: File

}
