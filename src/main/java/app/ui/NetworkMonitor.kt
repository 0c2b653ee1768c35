/*
 * Network callback that keeps Cotg.activeSessions as a list of available networks, newest first,
 * and sends a local broadcast only when connectivity flips between none and some.
 */
package app.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import com.ralralio.cotg.Cotg
import androidx.localbroadcastmanager.content.LocalBroadcastManager

internal class NetworkMonitor(private val cotg: Cotg): ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val oldEmpty = cotg.activeSessions.isEmpty()

        // Removing before inserting at index 0 keeps each network in the list once and moves a
        // re-reported one to the front.
        cotg.activeSessions.remove(network)
        cotg.activeSessions.add(0, network)
        if (oldEmpty) {
            LocalBroadcastManager.getInstance(cotg).sendBroadcast(Intent("On.NetworkStatus"))
        }
    }

    override fun onLost(network: Network) {
        cotg.activeSessions.remove(network)
        if (cotg.activeSessions.isEmpty()) {
            LocalBroadcastManager.getInstance(cotg).sendBroadcast(Intent("Off.NetworkStatus"))
        }
    }
}
