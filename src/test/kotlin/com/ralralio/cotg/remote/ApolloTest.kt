package com.ralralio.cotg.remote

import android.provider.Settings
import app.util.ConnectionConfig
import com.ralralio.utility.http.onIo
import java.io.File
import java.net.ServerSocket
import org.chromium.net.NetworkException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.contentserver.ContentServer

/** Hessian calls through Apollo and HttpClient to the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
class ApolloTest {
    private lateinit var server: ContentServer

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1-b2")
        server = ContentServer(File("stubs/contentserver/data"), File(app.cacheDir, "server")).start()
    }

    @After
    fun stop() = server.stop()

    private fun fault(block: suspend () -> Any?): Throwable? = onIo { runCatching { block() }.exceptionOrNull() }

    @Test
    fun serverIdentityOfACustomUrl() {
        assertEquals("Stand-in content server (local) 1.0", onIo { LoginManager.getServerIdentity(ConnectionConfig(server.url)) })
    }

    @Test
    fun faultCodeIsTakenFromTheMessage() {
        val e = fault { Apollo(server.url).resetPassword("who@example.com") } as ApolloCallFault
        assertEquals(404, e.errorCode)
        assertEquals("[resetPassword] Unknown account", e.message)
    }

    @Test
    fun noServerIsANetworkError() {
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        assertTrue(fault { Apollo("http://127.0.0.1:$port/").getServerIdentity() } is NetworkException)
    }

    @Test
    fun onPremiseServerWithoutLicenceIsRefused() {
        val ops = ConnectionConfig("ann@example.com", "secret1", "StoreA", server.url, true, "token", 0)
        val e = fault { Apollo(ops).getBookList() } as ApolloCallFault
        assertEquals(498, e.errorCode)
        // the same account on a hosted server passes
        val hosted = ConnectionConfig("ann@example.com", "secret1", "StoreA", server.url, false, null, 0)
        assertEquals(listOf("doc-1", "form-1"), onIo { Apollo(hosted).getBookList() }.sorted())
    }
}
