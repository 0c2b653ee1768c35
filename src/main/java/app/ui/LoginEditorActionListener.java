package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.ralralio.cotg.LoginScreen;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    public final LoginScreen screen;

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        LoginScreen loginScreen = this.screen;
        // Only 0 (IME_NULL, the Enter key) and 6 (IME_ACTION_DONE) submit. Returning false leaves
        // other actions to default handling.
        if (i != 0 && i != 6) {
            return false;
        }
        loginScreen.attemptLogin();
        return true;
    }

    public LoginEditorActionListener(LoginScreen loginScreen) {
        this.screen = loginScreen;
    }
}
