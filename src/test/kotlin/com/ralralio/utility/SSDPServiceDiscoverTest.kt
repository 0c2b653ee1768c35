package com.ralralio.utility

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.contentserver.ContentServer

/** Servers found on the LAN: an M-SEARCH to the stand-in server on loopback finds its service URL. */
@RunWith(RobolectricTestRunner::class)
class SSDPServiceDiscoverTest {
    @Test
    fun searchFindsTheServerAndItsServiceUrl() {
        val server = ContentServer(File("stubs/contentserver/data"), File(RuntimeEnvironment.getApplication().cacheDir, "s")).start()
        SSDPServiceDiscover.multicastGroup = "127.0.0.1"
        SSDPServiceDiscover.multicastPort = server.ssdpPort
        val found = CompletableDeferred<Map<String, SSDPServiceDiscover.Device>>()
        val discover = SSDPServiceDiscover(CoroutineScope(Dispatchers.IO)) { found.complete(it) }
        try {
            discover.start()
            val devices = runBlocking { withTimeout(10000) { found.await() } }
            val device = devices.getValue(ContentServer.UDN)
            assertEquals("Stand-in content server", device.serverName)
            assertEquals(server.url, device.serviceUrl)
        } finally {
            discover.stop()
            server.stop()
        }
    }
}
