package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralralio.cotg.LoginScreen;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    public final LoginScreen screen;

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        LoginScreen loginScreen = this.screen;
        // Only IME_NULL (the Enter key) and IME_ACTION_DONE submit. Returning false leaves other
        // actions to default handling.
        if (actionId != EditorInfo.IME_NULL && actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        loginScreen.attemptLogin();
        return true;
    }

    public LoginEditorActionListener(LoginScreen loginScreen) {
        this.screen = loginScreen;
    }
}
