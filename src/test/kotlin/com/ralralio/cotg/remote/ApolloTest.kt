/*
 * Tests Hessian calls made through Apollo to a local content server. It checks that a fault yields
 * the server's error code and message, and that an on-premise profile is refused where a hosted
 * profile with the same account gets the book list.
 */
package com.ralralio.cotg.remote

import app.util.ConnectionConfig
import com.ralralio.cotg.ServerFixture
import com.ralralio.utility.http.onIo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hessian calls through Apollo and HttpClient to the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
class ApolloTest {
    private val server = ServerFixture().server

    @After
    fun stop() = server.stop()

    /**
     * Returns the exception thrown by the block, or null on success; the casts at the call sites
     * then fail the test on success or on a different exception type.
     */
    private fun fault(block: suspend () -> Any?): Throwable? = onIo { runCatching { block() }.exceptionOrNull() }

    @Test
    fun faultCodeIsTakenFromTheMessage() {
        val e = fault { Apollo(server.url).resetPassword("who@example.com") } as ApolloCallFault
        assertEquals(404, e.errorCode)
        assertEquals("[resetPassword] Unknown account", e.message)
    }

    @Test
    fun onPremiseServerWithoutLicenceIsRefused() {
        // Same account as the hosted profile below, but with true and a token, which makes the
        // call an on-premise one.
        val ops = ConnectionConfig("ann@example.com", "secret1", "StoreA", server.url, true, "token", 0)
        val e = fault { Apollo(ops).getBookList() } as ApolloCallFault
        assertEquals(498, e.errorCode)
        // the same account on a hosted server passes
        val hosted = ConnectionConfig("ann@example.com", "secret1", "StoreA", server.url, false, null, 0)
        // Sorted because the server's order is not part of the check.
        assertEquals(listOf("doc-1", "form-1"), onIo { Apollo(hosted).getBookList() }.sorted())
    }
}
