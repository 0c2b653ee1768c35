/*
 * Dialog click handler that calls the fragment's result callback with null when one is set.
 */
package app.scan

import android.content.DialogInterface
import com.ralralio.imageproc.DeskewFragment

class DeskewDialogListener(
  val fragment: DeskewFragment
) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    fragment.resultCallback?.applyUnary(null)
  }
}
