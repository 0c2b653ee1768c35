package app.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import com.ralralio.cotg.Cotg
import y1.a_2

internal class NetworkMonitor(private val cotg: Cotg): ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val oldEmpty = cotg.activeSessions.isEmpty()

        cotg.activeSessions.remove(network)
        cotg.activeSessions.add(0, network)
        if (oldEmpty) {
            a_2.a(cotg).c(Intent("On.NetworkStatus"))
        }
    }

    override fun onLost(network: Network) {
        cotg.activeSessions.remove(network)
        if (cotg.activeSessions.isEmpty()) {
            a_2.a(cotg).c(Intent("Off.NetworkStatus"))
        }
    }
}
