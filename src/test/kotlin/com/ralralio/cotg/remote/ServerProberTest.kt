/*
 * Tests that ServerProber turns an NSD discovery into a map from server URL to service name.
 * Service discovery is pointed at a local content server's mDNS port on loopback instead of a
 * multicast group. A found service is then fed straight into the NSD listener. The prober's
 * callback completes a deferred, which the test awaits for up to 10 s.
 */
package com.ralralio.cotg.remote

import android.net.nsd.NsdServiceInfo
import com.ralralio.utility.DNSServiceDiscover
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

/** A server that NSD reports is resolved over DNS-SD and listed by its URL and name. */
@RunWith(RobolectricTestRunner::class)
class ServerProberTest {
    @Test
    fun serviceFoundOverNsdIsResolvedToItsUrl() {
        val server = ContentServer(File("stubs/contentserver/data"), File(RuntimeEnvironment.getApplication().cacheDir, "s")).start()
        // Sends DNS-SD queries to loopback instead of a multicast group.
        DNSServiceDiscover.multicastGroup = "127.0.0.1"
        // The content server answers these queries on this port.
        DNSServiceDiscover.multicastPort = server.mdnsPort
        val found = CompletableDeferred<Map<String, String>>()
        val prober = ServerProber(CoroutineScope(Dispatchers.IO)) { found.complete(it) }
        // Reading value builds the lazily created discoverer.
        val nsd = prober.nsdDiscoverer.value
        try {
            nsd.start()
            // Reports a found service as the platform's listener would, with only a name and the
            // discoverer's own service type.
            nsd.discoveryListener.onServiceFound(NsdServiceInfo().apply {
                serviceName = "Stand-in content server"
                serviceType = nsd.serviceType
            })
            assertEquals(mapOf(server.url to "Stand-in content server"), runBlocking { withTimeout(10000) { found.await() } })
        } finally {
            // Stopped in finally so a timeout does not leave discovery or the server running.
            nsd.stop()
            server.stop()
        }
    }
}
