/*
 * Drives sign-in: a form collects email and password, a coroutine asks LoginManager to store the
 * credentials, and the returned integer status either opens the library or marks an error on the
 * form. A second panel (resetPasswordView and resetEmailView) sends a password reset request; both
 * are null until assigned, and the reset methods do nothing while they are. setProgressVisible
 * also sets the loggingIn flag, which makes attemptLogin and sendPasswordResetRequest return early
 * while a request runs. The two panels fade through setLoginFormVisible and
 * setResetPasswordVisible, and whether the "forgot password" link shows depends on the server
 * answer cached in canResetPassword.
 */
package com.ralralio.cotg

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import app.ui.LoginClickListener
import app.ui.LoginEditorActionListener
import com.ralralio.cotg.library.LibraryActivity
import com.ralralio.cotg.logging.LogAction
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.remote.LoginManager
import com.ralralio.cotg.store.BgDownloadService
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.util.AppPrefs

/**
 * Login screen with a sign-in form and a password reset form.
 */
class LoginScreen : BaseActivity() {

    /**
     * Container of the sign-in controls; the email, password, forgot-password and server label
     * views are looked up inside it, and its alpha and visibility are animated as one unit.
     */
    private lateinit var loginForm: View
    lateinit var emailView: TextView
    private lateinit var passwordView: TextView
    private lateinit var progressView: View
    private lateinit var forgotPassword: View
    private lateinit var customServerLabel: TextView
    /**
     * Nullable and not assigned in this class, so setResetPasswordVisible and
     * sendPasswordResetRequest return early until something sets them.
     */
    @JvmField var resetPasswordView: View? = null
    @JvmField var resetEmailView: TextView? = null

    private lateinit var serverEnvTextView: TextView

    /**
     * Fade duration in milliseconds, taken from the platform short animation time in onCreate; it
     * stays 0 before that.
     */
    private var shortAnimTime: Long = 0
    /**
     * Mirrors the progress view: true from setProgressVisible(true) until
     * setProgressVisible(false), and used as the re-entry guard.
     */
    private var loggingIn = false
    /**
     * Only cleared in this class, by setLoginFormVisible(true); while true, Back returns to the
     * login form.
     */
    @JvmField var inResetMode = false

    /**
     * Three states: null means unknown and forces a server query, while true or false is the last
     * answer from serverCanResetPassword.
     */
    private var canResetPassword: Boolean? = null

    /**
     * Holds only the delayed keyboard-hiding job, not the login request; it is cancelled when a
     * result arrives or the activity stops.
     */
    private var loginJob: Job? = null

    override fun onBackPressed() {
        if (inResetMode) {
            setResetPasswordVisible(false)
            setLoginFormVisible(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A caller that started this screen for a result sees CANCELED unless openLibrary later
        // sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        // A stored user skips the form. openLibrary() always calls finish(), so this
        // activity is destroyed before onResume() and never reads the uninitialised lateinit
        // views.
        if (settings.user != null) {
            openLibrary()
        } else {
            setContentView(R.layout.login_screen)

            shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            loginForm = findViewById(R.id.login_form)
            emailView = loginForm.findViewById<TextView>(R.id.email)
            passwordView = loginForm.findViewById<TextView>(R.id.password)
            // The Enter key and the Done action submit the form.
            passwordView.setOnEditorActionListener(LoginEditorActionListener(this))
            loginForm.findViewById<View>(R.id.sign_in_button).setOnClickListener {
                attemptLogin()
            }

            progressView = findViewById(R.id.login_progress)
            // Starts transparent so setProgressVisible(true) can fade it in from 0.
            progressView.alpha = 0f

            forgotPassword = loginForm.findViewById(R.id.forgot_password)
            forgotPassword.setOnClickListener(LoginClickListener(this, 0))
            // Stays hidden until a server check or a failed login shows that resets are allowed.
            forgotPassword.visibility = View.INVISIBLE

            customServerLabel = loginForm.findViewById<TextView>(R.id.alternative_server)
            customServerLabel.setOnClickListener { changeServerMode() }

            serverEnvTextView = findViewById<TextView>(R.id.server_env)

            // Lets the secret-command touch listener reach this screen: it clears the email field
            // once a command is used and refreshes the environment label after the server mode
            // changes.
            val host = object : Cotg.ActivityHost {
                override val loginScreen: LoginScreen
                    get() = this@LoginScreen

                override fun onSecretCommandConsumed() {
                    emailView.text = ""
                }

                override fun onServerModeChanged() {
                    updateServerEnvLabel()
                }

                override val canChangeServer: Boolean
                    // Secret commands are only accepted while the email field contains "cotg"
                    get() = "cotg" == emailView.text.toString()
            }

            findViewById<View>(R.id.scroll_container).setOnTouchListener(Cotg.instance.SecretCommandTouchListener(host))
        }
    }

    override fun onResume() {
        super.onResume()

        // A non-empty "CustomServerId.store" value is formatted through server_identity; a missing
        // or empty one shows the generic server title.
        var customServerUrl: String? = AppPrefs.get(this).getString("CustomServerId.store", null)
        if (customServerUrl == null || customServerUrl.isEmpty()) {
            customServerLabel.setText(R.string.server_config_title)
        } else {
            customServerUrl = getString(R.string.server_identity, customServerUrl)
            customServerLabel.text = customServerUrl
        }

        updateServerEnvLabel()

        // Check again whether the server allows password resets
        canResetPassword = null
        // Runs with toShow=false, so this check can hide the link but never reveal it.
        launch {
            checkSeverCanResetPwd(false)
        }
    }

    override fun onStop() {
        super.onStop()
        loginJob?.cancel()
    }

    /**
     * Checks the email first, so when both fields are empty only the email error is shown and
     * focused. Valid input hides the form, shows progress (which sets loggingIn), schedules the
     * keyboard hide and launches performLogin.
     */
    fun attemptLogin() {
        if (loggingIn) {
            return
        }

        // Drops a keyboard-hiding job left over from an earlier attempt.
        loginJob?.cancel()

        emailView.error = null
        passwordView.error = null

        val email = emailView.text.toString()
        val password = passwordView.text.toString()

        var focusView: View? = null
        if (TextUtils.isEmpty(email)) {
            emailView.error = getString(R.string.error_field_required)
            focusView = emailView
        } else if (TextUtils.isEmpty(password)) {
            passwordView.error = getString(R.string.error_field_required)
            focusView = passwordView
        }

        if (focusView == null) {
            setProgressVisible(true)
            setLoginFormVisible(false)

            // Hide keyboard automatically after some time.
            loginJob = launch {
                // Both result handlers cancel this job, so the keyboard is hidden only if the
                // login takes longer than 2000 ms.
                delay(2000)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(emailView.windowToken, 0)
            }

            // Not stored in loginJob, so onStop cancels only the keyboard job and not this
            // request.
            launch {
                performLogin(email, password)
            }
        } else {
            focusView.requestFocus()
        }
    }

    /**
     * A returned status goes to handleLoginStatus; anything thrown by LoginManager goes to
     * finishLoginWithError instead.
     */
    private suspend fun performLogin(email: String, password: String) {
        try {
            val status = LoginManager.setUserCredentials(email, password)
            handleLoginStatus(status, email)
        } catch (t: Throwable) {
            finishLoginWithError(t, email)
        }
    }

    private fun finishLoginWithError(t: Throwable, email: String) {
        loginJob?.cancel()

        // Falls back to "Unknown error" when the throwable has no localized message, and the same
        // text is logged and shown.
        val errorMessage = t.localizedMessage ?: "Unknown error"
        OperationLogs.logErrorWithDefaults(LogSource.USER_ACTION, LogAction.LOGIN, email, email, errorMessage)

        showToast(this, errorMessage)
        setProgressVisible(false)
        setLoginFormVisible(true)
    }

    /**
     * Status 0 opens the library. 1 marks the email field as a disabled account; -3 and -2 pick
     * their message by active sessions; 11, 12, 13 and 21 show fixed toasts; any other value
     * counts as invalid credentials. Every non-zero path logs the message and shows the form again
     * with focus on the email field.
     */
    private fun handleLoginStatus(status: Int, email: String) {
        loginJob?.cancel()

        setProgressVisible(false)
        if (status == 0) {
            OperationLogs.logSuccessNow(LogSource.USER_ACTION, LogAction.LOGIN, email, email)
            openLibrary()
            return
        }

        val message: String
        when (status) {
            1 -> {
                message = getString(R.string.login_account_disabled)
                emailView.error = message
            }
            -3 -> {
                // Active sessions select the no-server message, otherwise the no-internet one;
                // status -2 uses the cached-login variants of the same pair.
                if (Cotg.instance.hasActiveSessions()) {
                    message = getString(R.string.error_no_server)
                } else {
                    message = getString(R.string.error_no_internet)
                }
                showToast(this, message)
            }
            -2 -> {
                if (Cotg.instance.hasActiveSessions()) {
                    message = getString(R.string.error_no_server_cached_login)
                } else {
                    message = getString(R.string.error_no_internet_cached_login)
                }
                showToast(this, message)
            }
            11 -> {
                message = getString(R.string.error_server_auth_invalid)
                showToast(this, message)
            }
            12 -> {
                message = getString(R.string.error_server_auth_forbidden)
                showToast(this, message)
            }
            13 -> {
                message = getString(R.string.error_server_auth_expired)
                showToast(this, message)
            }
            21 -> {
                message = getString(R.string.error_server_licence_error)
                showToast(this, message)
            }
            else -> {
                message = getString(R.string.login_invalid_credentials)
                emailView.error = message

                // If reset support is unknown, the query runs with toShow=true, which can only
                // reveal the link; a cached answer is applied directly.
                var canReset = canResetPassword
                if (canReset == null) {
                    launch {
                        checkSeverCanResetPwd(true)
                    }
                } else {
                    forgotPassword.visibility = if (canReset) View.VISIBLE else View.INVISIBLE
                }
            }
        }

        // Reached by every non-zero status, after each branch has set the message.
        OperationLogs.logErrorWithDefaults(LogSource.USER_ACTION, LogAction.LOGIN, email, email, message)
        setLoginFormVisible(true)
        emailView.requestFocus()
    }

    /**
     * Caches the answer for later failures. toShow picks the direction: true only shows the link
     * when resets are allowed, false only hides it when they are not, and other combinations leave
     * it as it is. For example, onResume's check against a server that allows resets keeps
     * whatever visibility the link had.
     */
    private suspend fun checkSeverCanResetPwd(toShow: Boolean) {
        val canReset = LoginManager.serverCanResetPassword()
        canResetPassword = canReset
        if (toShow && canReset) {
            forgotPassword.visibility = View.VISIBLE
        } else if (!toShow && !canReset) {
            forgotPassword.visibility = View.INVISIBLE
        }
    }

    /**
     * Always sets RESULT_OK and always ends with finish(), either directly or after starting the
     * library.
     */
    private fun openLibrary() {
        setResult(Activity.RESULT_OK)

        // Check if the activity was launched for result
        val callingActivity = this.callingActivity
        if (callingActivity != null) {
            // If the package has no launch intent, the comparison is false and the activity just
            // returns to its caller.
            val launchIntent = packageManager.getLaunchIntentForPackage(this.packageName)

            // If the calling component was the launch activity, the library should be shown
            if (callingActivity?.equals(launchIntent?.component) != true) {
                // Return instead of going to the library
                finish()
                return
            }
        }

        // Start the background download service
        BgDownloadService.DownloadJobScheduler.schedulePeriodic(Cotg.instance)

        val intent = Intent(this, LibraryActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the library does not come
        // back to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)

        finish() // Close this now
    }

    /**
     * An empty email marks the field and focuses it; with no active sessions a no-internet toast
     * is shown and the server is never contacted.
     */
    fun sendPasswordResetRequest() {
        if (loggingIn) {
            return
        }

        val view = resetEmailView ?: return
        view.error = null

        val email = view.text.toString()
        if (TextUtils.isEmpty(email)) {
            view.error = getString(R.string.reset_passwd_email_required)
            view.requestFocus()
        } else if (!Cotg.instance.hasActiveSessions()) {
            showToastRes(R.string.error_no_internet)
        } else {
            setProgressVisible(true)
            setResetPasswordVisible(false)

            launch {
                sendResetRequest(email)
            }
        }
    }

    /**
     * A true result shows the login form and a sent message; false brings the reset panel back
     * with a no-server toast; an exception shows its message and the panel. Each path clears
     * loggingIn through setProgressVisible(false).
     */
    private suspend fun sendResetRequest(email: String) {
        try {
            val httpStatus = LoginManager.resetPassword(email)

            if (httpStatus) {
                setProgressVisible(false)
                setLoginFormVisible(true)
                showToastRes(R.string.reset_passwd_email_sent)
            } else {
                setProgressVisible(false)
                setResetPasswordVisible(true)
                showToastRes(R.string.error_no_server)
            }
        } catch (e: Throwable) {
            showToast(this, e.localizedMessage ?: "Unknown error")
            setProgressVisible(false)
            setResetPasswordVisible(true)
        }
    }

    /**
     * Cancels a running fade first, so the last call wins. Showing clears the earlier fade-out
     * listener with setListener(null), because otherwise it could still set INVISIBLE at the end.
     * Hiding keeps the layout space (INVISIBLE) once the fade ends.
     */
    fun setLoginFormVisible(visible: Boolean) {
        loginForm.animate().cancel()

        if (visible) {
            inResetMode = false  // No longer in reset password mode
            loginForm.visibility = View.VISIBLE
            loginForm.animate().setDuration(shortAnimTime).alpha(1f).setListener(null)
        } else {
            loginForm.animate().setDuration(shortAnimTime).alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    loginForm.visibility = View.INVISIBLE
                }
            })
        }
    }

    /**
     * Hiding takes effect at once (GONE and alpha 0), while showing fades alpha up to 1 over
     * shortAnimTime.
     */
    private fun setProgressVisible(visible: Boolean) {
        loggingIn = visible

        progressView.animate().cancel()
        progressView.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            progressView.animate().setDuration(shortAnimTime).alpha(1f)
        } else {
            progressView.alpha = 0f
        }
    }

    /**
     * Works like setLoginFormVisible, but a hidden panel becomes GONE through
     * HideOnAnimationEndListener, and inResetMode is left unchanged.
     */
    fun setResetPasswordVisible(visible: Boolean) {
        val view = resetPasswordView ?: return

        view.animate().cancel()

        if (visible) {
            view.visibility = View.VISIBLE
            view.animate().setDuration(shortAnimTime).alpha(1f).setListener(null)
        } else {
            view.animate().setDuration(shortAnimTime).alpha(0f).setListener(HideOnAnimationEndListener(view))
        }
    }

    /**
     * Long toast centred on screen, taking a string resource; showToast is the same for plain
     * text.
     */
    fun showToastRes(resId: Int) {
        val toast = Toast.makeText(this, resId, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    private class HideOnAnimationEndListener internal constructor(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.GONE
        }
    }

    /** Opens the server choice (the "choose a server" link). */
    private fun changeServerMode() {
        startActivity(Intent(this, ServerConfigDialog::class.java))
    }

    /**
     * The "serverMode" preference, which defaults to "prod", is shown as a label unless it is
     * "prod" or a "CustomServerUrl.store" key exists. Any other mode value appears as stored.
     */
    private fun updateServerEnvLabel() {
        val prefs = AppPrefs.get(Cotg.instance)
        var mode: String? = prefs.getString("serverMode", "prod")

        if (prefs.contains("CustomServerUrl.store") || mode == "prod") {
            mode = null
        }

        if (mode != null) {
            serverEnvTextView.text = mode
            serverEnvTextView.visibility = View.VISIBLE
        } else {
            serverEnvTextView.visibility = View.GONE
        }
    }

    companion object {
        const val NO_FLAGS = 0

        /**
         * Static so it can be called with an explicit screen; it builds the same long, centred
         * toast as showToastRes.
         */
        fun showToast(activity: LoginScreen, text: String) {
            val toast = Toast.makeText(activity, text, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }
}
