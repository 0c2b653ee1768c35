/*
 * Dialog button handler with an empty body, for buttons whose click needs no action.
 */
package app.ui

import android.content.DialogInterface

internal class NoOpClickListener: DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {}
}
