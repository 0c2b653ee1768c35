package app.ui2

import android.content.DialogInterface
import app.functions.UnaryFunction

class CallbackDialogListenerTwo(private val callback: UnaryFunction<DialogInterface>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Passes only the dialog; the which argument is dropped.
        callback.applyUnary(dialog)
    }
}
