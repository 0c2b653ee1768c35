/*
 * Dialog button handler that confirms the JavaScript prompt with the edit field's text, read when
 * the click happens.
 */
package cordova.webview

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.widget.EditText

class PromptConfirmListener (
  val result: JsPromptResult,
  val input: EditText
) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    result.confirm(input.text.toString())
  }
}
