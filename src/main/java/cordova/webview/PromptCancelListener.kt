/*
 * Dialog button handler that cancels the held JavaScript prompt result on click.
 */
package cordova.webview

import android.content.DialogInterface
import android.webkit.JsPromptResult

class PromptCancelListener (val result: JsPromptResult) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    result.cancel()
  }
}
