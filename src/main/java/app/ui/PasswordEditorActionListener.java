package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralralio.cotg.LoginScreen;

public final class PasswordEditorActionListener implements TextView.OnEditorActionListener {
    public final LoginScreen screen;

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        LoginScreen loginScreen = this.screen;
        // Only IME_NULL (the Enter key) and IME_ACTION_SEND send the request. Other actions return
        // false, so they are not consumed.
        if (actionId != EditorInfo.IME_NULL && actionId != EditorInfo.IME_ACTION_SEND) {
            return false;
        }
        loginScreen.sendPasswordResetRequest();
        return true;
    }

    public PasswordEditorActionListener(LoginScreen loginScreen) {
        this.screen = loginScreen;
    }
}
