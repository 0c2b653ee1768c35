/*
 * Tests the login screen against the server fixture that ServerTest starts fresh for each test:
 * the choice between form and library at launch, refused logins and their messages, the password
 * reset, the server link and the hidden server-mode menu. logIn fills both fields and clicks sign
 * in on a controller already set up, returning the activity. started takes the next activity the
 * screen started. Answers that need the network are awaited with until, which idles the main
 * looper until the condition holds and fails after ten seconds.
 */
package com.ralralio.cotg

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.util.AppPrefs
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.ServerFixture.Companion.until
import com.ralralio.cotg.library.LibraryActivity
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The launcher's login screen against the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : ServerTest() {
    /**
     * Returns the activity so a first call can keep it; each call overwrites both fields before
     * clicking.
     */
    private fun ActivityController<LoginScreen>.logIn(email: String, password: String) = get().apply {
        findViewById<TextView>(R.id.email).text = email
        findViewById<TextView>(R.id.password).text = password
        findViewById<View>(R.id.sign_in_button).performClick()
    }

    /**
     * Takes the intent off the queue, so a second call gives the next one, or null.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** The launcher shows the login form; with a logged-in profile it goes straight to the library. */
    @Test
    fun startShowsTheFormOrGoesToTheLibrary() {
        // setup resumes the screen; with no saved profile the form shows and the screen stays
        // open.
        Robolectric.buildActivity(LoginScreen::class.java).setup().use {
            assertEquals(View.VISIBLE, it.get().findViewById<View>(R.id.login_form).visibility)
            assertFalse(it.get().isFinishing)
        }
        fixture.saveProfile()
        // Only create runs here: with a saved profile the screen already finishes and starts
        // LibraryActivity during creation.
        Robolectric.buildActivity(LoginScreen::class.java).create().use {
            assertTrue(it.get().isFinishing)
            assertEquals(LibraryActivity::class.java.name, started(it.get()))
        }
    }

    /** Refusals: an empty field, a wrong password, no server, and a custom server's check of its signed token. */
    @Test
    fun refusedLoginsShowTheirMessage() {
        // All but the last refusal go to a custom server at the fixture's own URL.
        fixture.useCustomServer()
        Robolectric.buildActivity(LoginScreen::class.java).setup().use {
            val screen = it.logIn("ann@example.com", "")
            val password = screen.findViewById<TextView>(R.id.password)
            // The empty password is refused without waiting for anything, as a field error.
            assertEquals(app.getString(R.string.error_field_required), password.error)

            it.logIn("ann@example.com", "wrong")
            val email = screen.findViewById<TextView>(R.id.email)
            // A wrong password needs the server's answer, so the field error is awaited.
            until("wrong password") { email.error != null }
            assertEquals(app.getString(R.string.login_invalid_credentials), email.error)

            it.logIn("ann@example.com", "secret1")
            // With the right password the request gets through, and the refusal of the token shows
            // as a toast.
            until("token refused") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.error_server_auth_invalid), ShadowToast.getTextOfLatestToast())

            // Binding port 0 yields a free loopback port, and closing the socket leaves nothing
            // listening there, so the next login finds no server.
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { s -> s.localPort }
            fixture.useCustomServer("http://127.0.0.1:$port/")
            it.logIn("ann@example.com", "secret1")
            until("no server") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_no_server) }
            // The screen stays open after the failed connection, for another try.
            assertFalse(screen.isFinishing)
        }
    }

    /** After a refused login, "forgot password" opens the reset form, which sends the request. */
    @Test
    fun forgotPasswordSendsAReset() {
        fixture.useCustomServer()
        Robolectric.buildActivity(LoginScreen::class.java).setup().use {
            val screen = it.logIn("ann@example.com", "wrong")
            val forgot = screen.findViewById<View>(R.id.forgot_password)
            // Forgot password only shows after the refused login, so it is awaited.
            until("forgot password shows") { forgot.visibility == View.VISIBLE }
            forgot.performClick()
            val resetEmail = screen.findViewById<TextView>(R.id.rpsswd_email)
            // The reset form starts with the email from the login field.
            assertEquals("ann@example.com", resetEmail.text.toString())
            screen.findViewById<View>(R.id.rpsswd_send).performClick()
            until("reset sent") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.reset_passwd_email_sent) }
            // The server must have received exactly one reset request, for that address.
            assertEquals(listOf("ann@example.com"), server.resetRequests)
        }
    }

    /** The server link opens the server dialog; the chosen server's name then shows on the link. */
    @Test
    fun serverLinkOpensTheServerDialog() {
        Robolectric.buildActivity(LoginScreen::class.java).setup().use {
            val link = it.get().findViewById<TextView>(R.id.alternative_server)
            link.performClick()
            // The link starts the server dialog activity; the test then writes the prefs that
            // dialog saves instead of running it.
            assertEquals(ServerConfigDialog::class.java.name, started(it.get()))
            AppPrefs.get(app).edit().putString("CustomServerUrl.store", server.url).putString("CustomServerId.store", "Local").commit()
            // Pause and resume make the screen read the saved server again and show its name on
            // the link.
            it.pause().resume()
            assertEquals(app.getString(R.string.server_identity, "Local"), link.text.toString())
        }
    }

    /** The hidden menu opens while the email field says "cotg"; the server mode it switches shows on the screen. */
    @Test
    fun hiddenMenuSwitchesTheServerMode() {
        Robolectric.buildActivity(LoginScreen::class.java).setup().use {
            val screen = it.get()
            val scroll = screen.findViewById<View>(R.id.scroll_container)
            // An ACTION_UP event at SECRET_HOLD_MS after a down time of 0 is a hold of that
            // length.
            val hold = MotionEvent.obtain(0, Cotg.SECRET_HOLD_MS, MotionEvent.ACTION_UP, 0f, 0f, 0)
            screen.findViewById<TextView>(R.id.email).text = "cotg"
            // The listener takes the hold because the field says cotg, and it empties the field as
            // it opens the menu.
            assertTrue(shadowOf(scroll).onTouchListener.onTouch(scroll, hold))
            assertEquals("", screen.findViewById<TextView>(R.id.email).text.toString())
            // Item 1 of the menu is picked; idling the main looper lets the screen show the new
            // mode, beta.
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("beta", screen.findViewById<TextView>(R.id.server_env).text.toString())
            // the field no longer says "cotg": the menu stays shut
            assertFalse(shadowOf(scroll).onTouchListener.onTouch(scroll, hold))

        }
    }
}
