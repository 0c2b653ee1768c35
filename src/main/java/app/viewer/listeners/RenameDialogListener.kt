package app.viewer.listeners

import android.content.DialogInterface
import android.widget.EditText
import com.ralralio.cotg.Cotg
import com.objectiflune.captureonthego.R
import app.functions.UnaryFunction

/**
 * A listener for dialogs with a text field.
 *
 * This listener checks the input string and warns the user if the field is empty.
 *
 * @param textField the text field of this dialog.
 * @param callback  a callback function that accepts the string entered in the dialog's field.
 */
class RenameDialogListener(private val textField: EditText,
                           private val callback: UnaryFunction<String?, *>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val text = textField.text
        // Empty input only marks the field with an error, and the callback is skipped.
        if (text == null || text.isEmpty()) {
            textField.error = Cotg.instance.getString(R.string.error_field_required)
        }
        else {
            textField.error = null // Purge the text field from any previous error messages.
            // The callback always receives a non-empty String, never null, even though its type
            // allows null.
            callback.applyUnary(text.toString())
        }
    }
}
