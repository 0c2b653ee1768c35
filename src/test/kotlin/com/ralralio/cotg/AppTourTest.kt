/*
 * Walks the app from its launcher intent through the login screen and the drawer to each main
 * screen, against a server fixture on port 8080 that offers one template. open builds each screen
 * from the intent the screen before started, after checking that the intent names the expected
 * class. next waits for that intent, and drawer waits for an entry to be visible before clicking
 * it. Every controller is kept in screens and closed in reverse after the test, before the server
 * stops. QueuedWork is installed as a shadow, and runQueuedWork runs the work the download menu
 * queued.
 */
package com.ralralio.cotg

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.ServerFixture.Companion.until
import com.ralralio.cotg.library.LibraryActivity
import com.ralralio.cotg.library.QueuedWork
import com.ralralio.cotg.library.TemplatesActivity
import com.ralralio.cotg.library.runQueuedWork
import com.ralralio.cotg.logging.LogViewActivity
import com.ralralio.cotg.store.DepotActivity
import com.ralralio.cotg.store.PendingDownloadActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A try from the launcher, through the login screen, to every screen the drawer and the menus reach (each screen's own job, the logout included, has its own test). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QueuedWork::class])
class AppTourTest {
    /**
     * Set fresh in start for each test; app reads through it, so neither may be used before start
     * has run.
     */
    private lateinit var fixture: ServerFixture
    private val app get() = fixture.app
    /**
     * Controllers of the screens opened so far, in opening order.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun start() {
        // 8080: where the app's server list points, as at the README's start
        fixture = ServerFixture(8080)
        fixture.server.templates += "form-1"
    }

    @After
    fun stop() {
        // Closed newest first, so each screen goes before the one that opened it, and the server
        // stops only after all of them.
        screens.asReversed().forEach { it.close() }
        fixture.stop()
    }

    /** Builds the activity that [intent] names, as the system would. */
    private inline fun <reified T : Activity> open(intent: Intent): T {
        // Fails at once if the screen before started a different activity than the test expects.
        assertEquals(T::class.java.name, intent.component!!.className)
        // setup takes the activity through create, start and resume with the given intent.
        return Robolectric.buildActivity(T::class.java, intent).setup().also { screens += it }.get()
    }

    private inline fun <reified T : Activity> next(): T {
        // peek leaves the intent queued, so nextStartedActivity then takes that same one.
        until("${T::class.simpleName} started") { shadowOf(app).peekNextStartedActivity() != null }
        return open(shadowOf(app).nextStartedActivity)
    }

    /** Clicks a drawer entry once it shows, as a user can only then. */
    private inline fun <reified T : Activity> drawer(from: MainActivity, entry: Int): T {
        val view = from.findViewById<View>(R.id.left_drawer).findViewById<View>(entry)
        until("the drawer entry to ${T::class.simpleName} shows") { view.visibility == View.VISIBLE }
        view.performClick()
        return next()
    }

    @Test
    fun loginThenEveryScreen() {
        // The package's launch intent must name LoginScreen, which open checks.
        val login = open<LoginScreen>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_form).visibility)
        login.findViewById<TextView>(R.id.email).text = "ann@example.com"
        login.findViewById<TextView>(R.id.password).text = "secret1"
        login.findViewById<View>(R.id.sign_in_button).performClick()

        val library = next<LibraryActivity>()
        assertEquals(app.getString(R.string.nav_title_my_library), library.title.toString())
        // A successful login also saves the entered email as the user of the stored connection.
        assertEquals("ann@example.com", ConnectionConfig.load().user)

        val store = drawer<DepotActivity>(library, R.id.repository)
        until("the store shows the catalog") { store.findViewById<RecyclerView>(R.id.depot_grid).adapter!!.itemCount == 2 }

        val downloads = drawer<PendingDownloadActivity>(store, R.id.downloads)
        until("download all offered") { downloads.toolbar?.menu?.findItem(R.id.mitem_download_all)?.isVisible == true }
        // The menu item is only invoked once it has been seen to show.
        downloads.toolbar!!.menu.performIdentifierAction(R.id.mitem_download_all, 0)
        // The menu only queues the download; running it here makes form-1 available before the
        // templates screen lists it.
        runQueuedWork()

        val templates = drawer<TemplatesActivity>(downloads, R.id.templates)
        until("the template listed") { templates.contentAdapter.items.map { it.bundleId } == listOf("form-1") }

        val settings = drawer<SettingsActivity>(templates, R.id.settings)
        val prefs = settings.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
        // The logs screen has no drawer entry; it opens from a preference in settings.
        prefs.findPreference<Preference>("pref_show_logs")!!.performClick()
        val logs = next<LogViewActivity>()
        assertNotNull(logs.findViewById<RecyclerView>(R.id.list_view).adapter)

        val about = drawer<AboutActivity>(settings, R.id.about)
        // All clickable spans in the credits text are clicked.
        val credits = about.findViewById<TextView>(R.id.other_copyrights)
        (credits.text as Spanned).getSpans(0, credits.text.length, ClickableSpan::class.java).forEach { it.onClick(credits) }
        // Fails unless one of the clicked spans started CreditsActivity.
        next<CreditsActivity>()
    }
}
