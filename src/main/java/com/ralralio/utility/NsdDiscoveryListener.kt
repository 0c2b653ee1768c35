/*
 * Handles NsdManager discovery callbacks and copies found and lost services into
 * discovery.services, keyed by full service name. Each callback checks discovery.running, so a
 * session that starts after discovery was switched off is stopped at once. A session that stops
 * while discovery should still be on is started again with the same type. restartPending is
 * cleared once a start or stop has taken effect.
 */
package com.ralralio.utility

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class NsdDiscoveryListener(val discovery: DNSServiceDiscover)
    : NsdManager.DiscoveryListener {

    override fun onDiscoveryStarted(serviceType: String) {
        synchronized(discovery) {
            if (!discovery.running) {
                // Discovery was turned off before this start finished, so stop it now.
                discovery.nsdManager.stopServiceDiscovery(this)
            } else {
                discovery.restartPending = false
            }
        }
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        synchronized(discovery) {
            // if not running, ignore callback
            if (discovery.running) {
                // For example, name "printer" with type "_ipp._tcp." gives
                // "printer._ipp._tcp.local".
                val name = serviceInfo.serviceName + '.' + serviceInfo.serviceType + "local"
                discovery.services.put(name, Any())
            }
        }
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) {
        synchronized(discovery) {
            // if not running, ignore callback
            if (discovery.running) {
                val name = serviceInfo.serviceName + '.' + serviceInfo.serviceType + "local"
                // A lost service keeps its key, with a null value instead of a marker object.
                discovery.services.put(name, null)
            }
        }
    }

    override fun onDiscoveryStopped(serviceType: String) {
        if (discovery.running) {
            // Discovery should still be running, so restart it with the same type and this
            // listener.
            discovery.nsdManager.discoverServices(serviceType,
                NsdManager.PROTOCOL_DNS_SD, this)
        } else {
            discovery.restartPending = false
        }
    }

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
    }
}
