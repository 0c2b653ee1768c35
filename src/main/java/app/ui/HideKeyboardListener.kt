/*
 * Dismiss handler that closes the soft keyboard when its dialog goes away, using the prompt
 * EditText's window token to tell InputMethodManager which window to hide it from.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.ralralio.cotg.BaseActivity

internal class HideKeyboardListener(
    private val activity: BaseActivity,
    private val promptInput: EditText
): DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface?) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(promptInput.windowToken, 0)
    }
}
