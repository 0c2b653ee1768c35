package com.ralralio.cotg.remote

import app.util.AppPrefs
import app.util.ConnectionConfig
import com.ralralio.cotg.ServerTest
import com.ralralio.utility.http.onIo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login and session rules through LoginManager that the login screen's tests don't reach, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginManagerTest : ServerTest() {
    @Test
    fun disabledAccountGetsTheServersCodeAndNoProfile() {
        fixture.useCustomServer()
        assertEquals(1, onIo { LoginManager.setUserCredentials("bob@example.com", "secret2") })
        assertNull(ConnectionConfig.load().user)
    }

    /** A signed list is read by the tour's login; a list without a valid signature names no server. */
    @Test
    fun unsignedServerListNamesNoServer() {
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
