package com.ralralio.cotg

import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.util.AppPrefs
import app.util.AutoDownloadSettings
import app.util.ConnectionConfig
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.ServerFixture.Companion.until
import com.ralralio.cotg.formsubmit.FormSubmitService
import com.ralralio.cotg.library.LibraryActivity
import java.io.File
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.remote.AutoLogoutService
import com.ralralio.cotg.repository.RepoSync
import com.ralralio.utility.http.onIo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The drawer screens, settings, push and links, logged in to the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest : ServerTest() {
    @Before
    fun start() {
        fixture.saveProfile()
        AppPrefs.putBoolean(AppPrefs.get(app), "HadDrawer", true)
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The drawer's logout asks first, then forgets the login and opens the login screen. */
    @Test
    fun drawerLogoutAsksThenOpensLogin() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            assertEquals("ann@example.com", c.get().findViewById<TextView>(R.id.connected_as).text.toString())
            FormSubmitService.scheduleJob(app) // the user's own background work
            c.get().findViewById<View>(R.id.logout).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("ann@example.com", ConnectionConfig.load().user)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(ConnectionConfig.load().user)
            assertEquals("com.ralralio.cotg.LoginScreen", nextStarted()!!.component!!.className)
            // the periodic auto-logout job stays for the next login; the user's own jobs go
            assertEquals(listOf(AutoLogoutService::class.java.name), app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.service.className })
        }
    }

    /** A session that expired while the screen was away logs out when it comes back. */
    @Test
    fun expiredSessionLogsOutOnReturn() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            c.pause()
            ConnectionConfig.save(ConnectionConfig.load().withExpiry(System.currentTimeMillis() - 1000))
            c.resume()
            assertTrue(c.get().isFinishing)
            assertNull(ConnectionConfig.load().user)
            assertEquals("com.ralralio.cotg.LoginScreen", nextStarted()!!.component!!.className)
        }
    }

    /** The first start shows the drawer; its entries open their screens; banner and heartbeat reach the server; back twice leaves. */
    @Test
    fun drawerBannerHeartbeatAndBackTwice() {
        AppPrefs.putBoolean(AppPrefs.get(app), "HadDrawer", false)
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val screen = c.get()
            until("the drawer opens on the first start") { AppPrefs.get(app).getBoolean("HadDrawer", false) }
            until("heartbeat") { server.lastSeen.containsKey("ann@example.com") }
            until("store banner") { MainActivity.cacheFileFor(screen.settings).exists() }
            screen.findViewById<View>(R.id.about).performClick()
            until("about opens") { shadowOf(screen).peekNextStartedActivity() != null }
            assertEquals(AboutActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            screen.onBackPressed()
            assertEquals(screen.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
            assertFalse(screen.isFinishing)
            screen.onBackPressed()
            assertTrue(screen.isFinishing)
        }
    }

    /** About shows the version; a tap on it shows the server's identity. */
    @Test
    fun aboutShowsVersionThenServerIdentity() {
        Robolectric.buildActivity(AboutActivity::class.java).setup().use { c ->
            val version = c.get().findViewById<TextView>(R.id.text_version)
            assertEquals("Version 2023.1.23050034", version.text.toString())
            version.performClick()
            until("identity") { version.text.toString() == "Stand-in content server (local) 1.0" }
            // with the server gone, a tap goes back to the version and the next one ends its dots with the error
            server.stop()
            version.performClick()
            assertEquals("Version 2023.1.23050034", version.text.toString())
            version.performClick()
            until("lookup failed") { !version.text.startsWith("...") }
        }
    }

    /** The auto-download mode enables its frequency and schedules the periodic download; the system's notification settings open the download settings alone. */
    @Test
    fun settingsAutoDownloadModeAndDownloadOnlyScreen() {
        AppPrefs.putBoolean(AppPrefs.get(app), "PushNotifEnabled.store", false)
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val fragment = c.get().supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
            val mode = fragment.findPreference<ListPreference>(AutoDownloadSettings.PrefKeys.autoDlModeKey)!!
            val freq = fragment.findPreference<ListPreference>(AutoDownloadSettings.PrefKeys.autoDlFreqKey)!!
            mode.value = mode.entryValues[0].toString()
            assertFalse(freq.isEnabled)
            mode.value = mode.entryValues[2].toString()
            assertTrue(freq.isEnabled)
            assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.isPeriodic &&
                it.service.className == "com.ralralio.cotg.store.BgDownloadService" })
            // a stored mode that is not one of the values counts as the first, manual
            AppPrefs.putString(AppPrefs.get(app), AutoDownloadSettings.PrefKeys.autoDlModeKey, "bogus")
            assertEquals(0, AutoDownloadSettings.getAutoDownloadMode())
        }
        val fromSystem = Intent(Intent.ACTION_MAIN).addCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES).setPackage(app.packageName)
        val target = app.packageManager.queryIntentActivities(fromSystem, 0).single().activityInfo.name
        assertEquals(AutoDownloadPrefsActivity::class.java.name, target)
        Robolectric.buildActivity(AutoDownloadPrefsActivity::class.java, fromSystem).setup().use { c ->
            val fragment = c.get().supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
            assertNotNull(fragment.findPreference(AutoDownloadSettings.PrefKeys.autoDlModeKey))
            assertNull(fragment.findPreference("pref_category_general"))
            assertNull(fragment.findPreference("pref_clear_cache"))
        }
    }

    /** Without Play services the library tells that notifications can't come; push messages as Firebase delivers them, and the token registered with the server. */
    @Test
    fun pushMessagesAndTokenRegistration() {
        // No Play Store nor Play services is installed here: the real availability check answers SERVICE_INVALID.
        MessageReceiverService.registrationInProgress = false
        Robolectric.buildActivity(LibraryActivity::class.java).setup().use {
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(prompt.isShowing)
            assertEquals(app.getString(R.string.google_play_services_unsupported_text, app.getString(R.string.app_name)),
                prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        }
        val service = Robolectric.buildService(MessageReceiverService::class.java).create().get()
        var told = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) { told++ }
        }, android.content.IntentFilter("NewDownload.PushNotif"))
        // In manual download mode a new download is only told to the screens.
        AppPrefs.putString(AppPrefs.get(app), AutoDownloadSettings.PrefKeys.autoDlModeKey, app.resources.getStringArray(R.array.pref_autodl_mode_values)[0])
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(Bundle().apply {
            putString("google.message_id", "m1")
            putString("message_type", "gcm")
            putString("cotg_msg", """{"event":"new_download"}""")
        }))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, told)
        service.onNewToken("token-1")
        until("registration") { server.notificationTargets[MessageReceiverService.pushDeviceId] == "token-1" }
    }

    /** The drawer's viewer entry opens the document last opened from a list (the per-user LastDocViewed). */
    @Test
    fun drawerViewerReopensLastOpenedDocument() {
        val item = onIo { RepoSync.fetchRemoteInfo(Apollo(ConnectionConfig.load()), listOf("doc-1")).single() }
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val screen = c.get()
            assertTrue(onIo { Cotg.instance.openBook(item, screen, "ann@example.com") })
            assertEquals("cotg://viewform/doc-1", shadowOf(screen).nextStartedActivity.dataString)
            screen.findViewById<View>(R.id.viewer).performClick()
            until("viewer reopened") { shadowOf(screen).peekNextStartedActivity() != null }
            assertEquals("cotg://viewform/doc-1", shadowOf(screen).nextStartedActivity.dataString)
        }
    }

    /** A link naming a bundle installs it from the server and opens its viewer; with no one logged in, after the login. */
    @Test
    fun linkByBundleIdInstallsAndOpensViewer() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cotg://openform/doc-1"))
        assertEquals(ViewerLauncherActivity::class.java.name,
            app.packageManager.queryIntentActivities(link.setPackage(app.packageName), 0).single().activityInfo.name)
        Robolectric.buildActivity(ViewerLauncherActivity::class.java, link).setup().use { c ->
            until("viewer opens") { shadowOf(c.get()).peekNextStartedActivity() != null }
            val viewer = shadowOf(c.get()).nextStartedActivity
            assertEquals("com.ralralio.cotg.viewer.BookViewer", viewer.component!!.className)
            assertEquals("cotg://viewform/doc-1", viewer.dataString)
            assertTrue(c.get().isFinishing)
        }
        // With no one logged in, the link asks for the login (request 111); once it comes back logged in, the document opens.
        ConnectionConfig.save(ConnectionConfig())
        Robolectric.buildActivity(ViewerLauncherActivity::class.java, link).setup().use { c ->
            c.get().findViewById<View>(R.id.button_error).performClick()
            val login = shadowOf(c.get()).nextStartedActivityForResult
            assertEquals(111, login.requestCode)
            assertEquals(LoginScreen::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
            fixture.saveProfile()
            Robolectric.buildActivity(LoginScreen::class.java, login.intent).apply { shadowOf(get()).setCallingActivity(c.get().componentName) }.create().use {
                shadowOf(c.get()).receiveResult(login.intent, shadowOf(it.get()).resultCode, null)
            }
            until("viewer opens after the login") { shadowOf(c.get()).peekNextStartedActivity() != null }
            assertEquals("cotg://viewform/doc-1", shadowOf(c.get()).nextStartedActivity.dataString)
        }
    }

    /** The dispatch app's "stop arrive" broadcast opens the link by its packet id when no installed document has that title. */
    @Test
    fun stopArriveOpensTheLinkByTitle() {
        val job = File(app.cacheDir, "stop.xml").apply {
            writeText("""<Stop><Job><Extension Name="Other" Value="x"/><Extension Name="PacketId" Value="Delivery report"/></Job></Stop>""")
        }
        app.sendBroadcast(Intent("com.descartes.mobilelink.CUSTOMER_STOP_ARRIVE").putExtra("job", Uri.fromFile(job)))
        until("link opened") { shadowOf(app).peekNextStartedActivity() != null }
        val link = nextStarted()!!
        assertEquals(ViewerLauncherActivity::class.java.name, link.component!!.className)
        assertEquals("cotg://openform/?title=Delivery+report&match=text", link.dataString)
    }
}
