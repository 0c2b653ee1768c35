/*
 * Keeps one map from service address to display name, built from DNS-based and SSDP discovery, and
 * reports it through onServicesChanged. Each discoverer is created lazily. Its callback clears
 * that source's map, refills it from the current device list and calls publishServices, which
 * merges both maps and calls back only when the set of addresses changes.
 */
package com.ralralio.cotg.remote

import com.ralralio.cotg.Cotg
import com.ralralio.utility.DNSServiceDiscover
import com.ralralio.utility.SSDPServiceDiscover
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

class ServerProber(uiScope: CoroutineScope, private val onServicesChanged: (Map<String, String>) -> Unit) {
    val nsdDiscoverer = lazy {
        val cotg = Cotg.getInstance()

        DNSServiceDiscover(cotg, uiScope) { services: Map<String, DNSServiceDiscover.Device> ->
            nsdServices.clear()
            for (device in services.values) {
                // Devices without resolved info are skipped.
                val serviceInfo = device.info ?: continue
                val attrs = (device.txt)?.attributes

                var protocol = attrs?.get("prot")
                if (protocol.isNullOrEmpty()) protocol = null
                // A missing or empty "prot" attribute falls back to "http"; other values are
                // lowercased, so "HTTPS" becomes "https".
                protocol = protocol?.lowercase(Locale.ROOT) ?: "http"

                var path = attrs?.get("path")
                if (path.isNullOrEmpty()) path = null
                path = path ?: "/"

                val portString =
                    if ((protocol == "http" && serviceInfo.port == 80) || (protocol == "https" && serviceInfo.port == 443)) ""
                    else ":${serviceInfo.port}"

                val address = "$protocol://${serviceInfo.host}$portString$path"
                // Keeps the text after the last dot, e.g. "a.b" gives "b", and a name without a
                // dot is kept whole.
                val name = serviceInfo.name?.substringAfterLast('.', serviceInfo.name) ?: ""
                nsdServices[address] = name
            }
            publishServices()
        }
    }

    val ssdpDiscoverer = lazy {
        SSDPServiceDiscover(uiScope) { services: Map<String, SSDPServiceDiscover.Device> ->
            ssdpServices.clear()
            for (device in services.values) {
                ssdpServices[device.serviceUrl] = device.serverName
            }
            publishServices()
        }
    }

    // Services found through NSD
    private val nsdServices = mutableMapOf<String, String>()

    // Services found through SSDP
    private val ssdpServices = mutableMapOf<String, String>()

    // The previously published services
    private var publishedServices = emptyMap<String, String>()

    private fun publishServices() {
        val services = mutableMapOf<String, String>()
        services.putAll(nsdServices)
        services.putAll(ssdpServices)

        // Only addresses are compared, so a new name for a known address is not reported; on a
        // shared address the SSDP name wins.
        if (publishedServices.keys != services.keys) {
            publishedServices = services
            onServicesChanged(publishedServices)
        }
    }
}
