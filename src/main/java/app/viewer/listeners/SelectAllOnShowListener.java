package app.viewer.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

public final class SelectAllOnShowListener implements DialogInterface.OnShowListener {
    public final EditText input;

    public SelectAllOnShowListener(EditText editText) {
        this.input = editText;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        EditText editText = this.input;
        s8.e_2.e(editText, "$input");
        editText.setSelection(editText.getText().length());
    }
}
