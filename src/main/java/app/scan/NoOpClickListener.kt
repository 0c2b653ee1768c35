/*
 * Dialog click handler that ignores every click and its arguments.
 */
package app.scan

import android.content.DialogInterface

class NoOpClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {}
  
}
