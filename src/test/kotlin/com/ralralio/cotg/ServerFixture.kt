package com.ralralio.cotg

import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import app.util.AppPrefs
import app.util.ConnectionConfig
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** The stand-in content server started at [port] (0: a free one) on a [freshAppState], with the device id, the key store and the default network up, and no login loaded yet. */
class ServerFixture(port: Int = 0) {
    val app = RuntimeEnvironment.getApplication()
    val data = File("stubs/contentserver/data")
    val server: ContentServer

    init {
        freshAppState()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        AndroidKeyStoreProvider.install()
        ConnectionConfig.instance = null
        // MainActivity's heartbeat stamp is static, while each test's clock starts anew: the next resume reports again
        (MainActivity::class.java.getDeclaredField("lastOnlineReportMillis").apply { isAccessible = true }.get(null) as AtomicLong).set(0)
        server = ContentServer(data, File(app.cacheDir, "server"), port).start()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    /** Saves a logged-in profile of [user] on this server, as a login does. */
    fun saveProfile(user: String = "ann@example.com", password: String = "secret1") =
        ConnectionConfig(user, password, "StoreA", server.url, false, null, 0).also { ConnectionConfig.save(it) }

    /** Points the login at [url] as a custom (on-premise) server, as the server dialog saves it. */
    fun useCustomServer(url: String = server.url) = AppPrefs.get(app).edit().putString("CustomServerUrl.store", url).commit()

    fun stop() = server.stop()

    companion object {
        /** Turns the main looper, off-thread work included, until [done] holds; fails naming [what] after 10 s. */
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10000
            while (!done()) {
                assertTrue(what, System.currentTimeMillis() < deadline)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}

/** A test class on the stand-in server: a fresh fixture for each test, stopped after it. */
abstract class ServerTest {
    lateinit var fixture: ServerFixture
    val app get() = fixture.app
    val server get() = fixture.server

    @Before
    fun startServer() {
        fixture = ServerFixture()
    }

    @After
    fun stopServer() = fixture.stop()
}
