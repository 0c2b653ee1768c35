/*
 * Dialog button handler that confirms the held JavaScript result, as AlertConfirmListener does.
 */
package cordova.webview

import android.content.DialogInterface
import android.webkit.JsResult

class ConfirmDialogListener(val result: JsResult) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    result.confirm()
  }
}
