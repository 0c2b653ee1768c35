package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.ralralio.cotg.LoginScreen;

public final class PasswordEditorActionListener implements TextView.OnEditorActionListener {
    public final LoginScreen screen;

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        LoginScreen loginScreen = this.screen;
        // Only 0 (IME_NULL, the Enter key) and 4 (IME_ACTION_SEND) send the request. Other actions
        // return false, so they are not consumed.
        if (i != 0 && i != 4) {
            return false;
        }
        loginScreen.sendPasswordResetRequest();
        return true;
    }

    public PasswordEditorActionListener(LoginScreen loginScreen) {
        this.screen = loginScreen;
    }
}
