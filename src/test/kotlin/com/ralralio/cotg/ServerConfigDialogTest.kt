/*
 * Tests the server dialog against the server fixture. One test finds the server through SSDP
 * discovery aimed at the fixture; the other types its URL by hand. In both, back finishes the
 * dialog and stores the URL and the server's name in the CustomServerUrl.store and
 * CustomServerId.store preferences, which saved reads back as a pair.
 */
package com.ralralio.cotg

import android.widget.EditText
import app.util.AppPrefs
import com.objectiflune.captureonthego.R
import com.ralralio.cotg.ServerFixture.Companion.until
import com.ralralio.utility.SSDPServiceDiscover
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The server dialog saves a server found on the LAN, or a custom URL named by its getIdentity. */
@RunWith(RobolectricTestRunner::class)
class ServerConfigDialogTest : ServerTest() {
    @Before
    fun start() {
        // Discovery is aimed at the loopback address and the fixture's SSDP port, so the search
        // reaches the fixture; this happens before each test builds its dialog.
        SSDPServiceDiscover.multicastGroup = "127.0.0.1"
        SSDPServiceDiscover.multicastPort = server.ssdpPort
    }

    private fun saved() = AppPrefs.get(app).run { getString("CustomServerUrl.store", null) to getString("CustomServerId.store", null) }

    @Test
    fun serverFoundOnTheLanIsListedAndSaved() {
        Robolectric.buildActivity(ServerConfigDialog::class.java).setup().use { controller ->
            val dialog = controller.get()
            until("the server found") { dialog.rows.isNotEmpty() }
            // single fails unless exactly one server was found.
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
            // Back starts a check of the URL against the server, so finishing is awaited; the
            // saved name is the server's identity followed by " - local".
            until("the URL checked") { dialog.isFinishing }
            assertEquals(server.url to "Stand-in content server - local", saved())
        }
    }
}
