/*
 * Handles the two login-screen buttons, choosing the behaviour from the action code given at
 * construction. Action 0 switches the screen into password-reset mode: on first use it inflates
 * the reset form from its stub, wires that form's email field and send button, then swaps the form
 * visibility. Any other action code sends the reset request. The listener reads and writes
 * LoginScreen fields directly, so the reset view, reset email view and mode flag stay shared with
 * that screen.
 */
package app.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.ralralio.cotg.Cotg;
import com.ralralio.cotg.LoginScreen;
import com.objectiflune.captureonthego.R;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginScreen screen;
    public final int action;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 is checked explicitly; every other code, including the 1 used for the send
        // button, falls to the default branch.
        switch (this.action) {
            case 0:
                LoginScreen loginScreen = this.screen;
                loginScreen.inResetMode = true;
                // The stub can be inflated only once, so the inflated view is cached in
                // resetPasswordView and later clicks reuse it.
                if (loginScreen.resetPasswordView == null) {
                    View inflate = ((ViewStub) loginScreen.findViewById(R.id.rpsswd_form)).inflate();
                    // The form starts fully transparent, so setResetPasswordVisible below can
                    // handle making it appear.
                    inflate.setAlpha(0.0f);
                    TextView editText = (TextView) inflate.findViewById(R.id.rpsswd_email);
                    loginScreen.resetEmailView = editText;
                    if (editText != null) {
                        editText.setOnEditorActionListener(new PasswordEditorActionListener(loginScreen));
                    }
                    // The send button gets a listener with action 1, which reaches the default
                    // branch and sends the reset request.
                    inflate.findViewById(R.id.rpsswd_send).setOnClickListener(new LoginClickListener(loginScreen, 1));
                    loginScreen.resetPasswordView = inflate;
                }
                TextView editText2 = loginScreen.resetEmailView;
                if (editText2 != null) {
                    TextView editText3 = loginScreen.emailView;
                    // Throws if emailView was never set. Reset mode expects the login form to
                    // exist.
                    // Copies the login email into the reset field, so the user does not have to
                    // retype it.
                    editText2.setText(editText3.getText());
                }
                // The login form is hidden before the reset form is shown, so the two forms are
                // not visible at the same time.
                loginScreen.setLoginFormVisible(false);
                loginScreen.setResetPasswordVisible(true);
                // The reset form still opens without active sessions, but the user is warned that
                // there is no internet.
                if (Cotg.Companion.getApp().hasActiveSessions()) {
                    return;
                }
                loginScreen.showToastRes(R.string.error_no_internet);
                return;
            default:
                LoginScreen loginScreen2 = this.screen;
                loginScreen2.sendPasswordResetRequest();
                return;
        }
    }

    public LoginClickListener(LoginScreen loginScreen, int i) {
        this.action = i;
        this.screen = loginScreen;
    }
}
