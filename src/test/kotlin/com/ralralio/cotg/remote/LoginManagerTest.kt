package com.ralralio.cotg.remote

import app.util.AppPrefs
import app.util.ConnectionConfig
import com.ralralio.cotg.ServerFixture
import com.ralralio.utility.http.onIo
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.contentserver.ContentServer

/** Login, password reset and session rules through LoginManager, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {
    private lateinit var fixture: ServerFixture
    private val app get() = fixture.app
    private val server get() = fixture.server

    @Before
    fun start() {
        fixture = ServerFixture()
    }

    @After
    fun stop() = fixture.stop()

    private fun useCustomServer(url: String) = AppPrefs.get(app).edit().putString("CustomServerUrl.store", url).commit()

    @Test
    fun loginThroughTheSignedServerListSavesTheProfile() {
        // R.array.server_list_urls points at this machine's port 8080
        val listed = ContentServer(fixture.data, File(app.cacheDir, "listed"), 8080).start()
        try {
            assertEquals(-1, onIo { LoginManager.setUserCredentials("ann@example.com", "wrong") })
            assertEquals(0, onIo { LoginManager.setUserCredentials("ann@example.com", "secret1") })
            val saved = ConnectionConfig.load()
            assertEquals("ann@example.com" to "StoreA", saved.user to saved.depot)
            assertEquals(listed.url, saved.url)
        } finally {
            listed.stop()
        }
    }

    @Test
    fun customServerLoginEndsAtItsChecks() {
        useCustomServer(server.url)
        assertEquals(-1, onIo { LoginManager.setUserCredentials("ann@example.com", "wrong") })
        assertEquals(1, onIo { LoginManager.setUserCredentials("bob@example.com", "secret2") })
        // the stand-in issues no signed auth token, so an on-premise login is refused
        assertEquals(11, onIo { LoginManager.setUserCredentials("ann@example.com", "secret1") })
        assertNull(ConnectionConfig.load().user)
    }

    @Test
    fun noServerAndNothingCachedGivesNoServer() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        useCustomServer("http://127.0.0.1:$port/")
        assertEquals(-3, onIo { LoginManager.setUserCredentials("ann@example.com", "secret1") })
    }

    @Test
    fun passwordResetReachesTheServer() {
        useCustomServer(server.url)
        assertTrue(onIo { LoginManager.serverCanResetPassword() })
        assertTrue(onIo { LoginManager.resetPassword("ann@example.com") })
        assertEquals(listOf("ann@example.com"), server.resetRequests)
    }

    @Test
    fun serverListMustCarryAValidSignature() {
        assertEquals(listOf(server.url), onIo { LoginManager.fetchServerUrls(server.url + "servers-prod.txt") })
        assertEquals(emptyList<String>(), onIo { LoginManager.fetchServerUrls(server.url + "files/report.html") })
    }

    @Test
    fun logoutSchedulesSetTheExpiryAndAnExpiredSessionLogsOut() {
        server.settings["logoutSchedule"] = "T00:00Z"
        val profile = fixture.saveProfile()
        // logged in after today's 00:00, so that schedule only sets the expiry
        AppPrefs.putLong(AppPrefs.get(app), "LastLogInTime.store", System.currentTimeMillis())
        onIo { LoginManager.checkAndApplyLogoutSchedules(profile, true) }
        val exp = ConnectionConfig.load().exp
        assertEquals(0L, exp % 86400000)
        assertTrue(exp > System.currentTimeMillis() && exp <= System.currentTimeMillis() + 86400000)
        onIo { LoginManager.checkAndApplyLogoutSchedules(profile.withExpiry(System.currentTimeMillis() - 1), false) }
        assertNull(ConnectionConfig.load().user)
    }
}
