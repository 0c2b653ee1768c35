package com.ralralio.cotg

import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import app.util.AppPrefs
import com.objectiflune.captureonthego.R
import com.ralralio.utility.SSDPServiceDiscover
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** J4: the server dialog saves a server found on the LAN, or a custom URL named by its getIdentity. */
@RunWith(RobolectricTestRunner::class)
class ServerConfigDialogTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ContentServer

    @Before
    fun start() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
        SSDPServiceDiscover.multicastGroup = "127.0.0.1"
        SSDPServiceDiscover.multicastPort = server.ssdpPort
    }

    @After
    fun stop() = server.stop()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun saved() = AppPrefs.get(app).run { getString("CustomServerUrl.store", null) to getString("CustomServerId.store", null) }

    @Test
    fun serverFoundOnTheLanIsListedAndSaved() {
        Robolectric.buildActivity(ServerConfigDialog::class.java).setup().use { controller ->
            val dialog = controller.get()
            waitFor { dialog.rows.isNotEmpty() }
            dialog.rows.single().view.performClick()
            dialog.onBackPressed()
            assertTrue(dialog.isFinishing)
            assertEquals(server.url to "Stand-in content server", saved())
        }
    }

    @Test
    fun customUrlIsCheckedWithTheServerIdentityAndSaved() {
        Robolectric.buildActivity(ServerConfigDialog::class.java).setup().use { controller ->
            val dialog = controller.get()
            dialog.findViewById<EditText>(R.id.edit_server_custom).setText(server.url.removePrefix("http://"))
            assertTrue(dialog.checkCustom.isChecked)
            dialog.onBackPressed()
            waitFor { dialog.isFinishing }
            assertEquals(server.url to "Stand-in content server - local", saved())
        }
    }
}
