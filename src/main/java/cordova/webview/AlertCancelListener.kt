/*
 * Dialog button handler that cancels the held JavaScript dialog result on click.
 */
package cordova.webview

import android.content.DialogInterface
import android.webkit.JsResult

class AlertCancelListener (val result: JsResult) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    result.cancel()
  }
}
