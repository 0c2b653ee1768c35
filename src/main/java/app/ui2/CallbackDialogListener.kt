/*
 * Adapts a lambda to a dialog click listener; the clicked button index is ignored.
 */
package app.ui2

import android.content.DialogInterface

class CallbackDialogListener(private val callback: (DialogInterface) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        callback(dialog)
    }
}
