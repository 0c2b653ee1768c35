/*
 * Dialog button handler that confirms the held JavaScript dialog result on click.
 */
package cordova.webview

import android.content.DialogInterface
import android.webkit.JsResult

class AlertConfirmListener (val result: JsResult) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    result.confirm()
  }
}
