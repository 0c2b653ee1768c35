/*
 * When the dialog is shown, moves the input's cursor to the end of its current text, with nothing
 * selected.
 */
package app.viewer.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import kotlin.jvm.internal.Intrinsics;

public final class SelectAllOnShowListener implements DialogInterface.OnShowListener {
    public final EditText input;

    public SelectAllOnShowListener(EditText editText) {
        this.input = editText;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        EditText editText = this.input;
        Intrinsics.checkNotNullParameter(editText, "$input");
        // The single-argument setSelection places a caret, so text "abc" of length 3 leaves the
        // cursor after the final c.
        editText.setSelection(editText.getText().length());
    }
}
