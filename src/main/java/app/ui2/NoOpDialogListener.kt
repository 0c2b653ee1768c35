/*
 * Dialog click listener whose onClick ignores both the dialog and the button.
 */
package app.ui2

import android.content.DialogInterface

class NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Do nothing
    }
}
