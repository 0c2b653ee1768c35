/*
 * Drains the owner's pendingKeys one name at a time, resolving each and storing the results that
 * have a host. Clearing owner.resolveJob stops the work between names and between retries. After
 * the queue empties, it checks again for names added meanwhile before returning.
 */
package com.ralralio.utility

import android.os.SystemClock
import android.util.Log
import java.net.SocketException

internal class ResolveLoop(private val owner: DNSServiceDiscover) {

    fun resolveAll() {
        while (true) {
            // Check whether we have anything to resolve. If we don't, give up.

            val noKeys = synchronized(owner.pendingKeys) {
                owner.pendingKeys.isEmpty()
            }
            if (noKeys) {
                return
            }

            // Resolve them, until we're out of work, or our task has been cleared.

            var qName: String?
            while (owner.resolveJob != null) {
                // The key is taken and removed in one locked step, so a name the debouncer re-adds
                // during resolution is queued again.
                qName = synchronized(owner.pendingKeys) {
                    val iterator = owner.pendingKeys.keys.iterator()
                    if (iterator.hasNext()) {
                        val next = iterator.next()
                        iterator.remove()
                        next
                    } else {
                        null
                    }
                }

                if (qName == null) {
                    break
                }

                // Two attempts per name. A SocketException waits 2000 ms before the second try
                // unless the job was cleared, and any other Throwable abandons this name.
                for (i in 0.until(2)) {
                    try {
                        val service = DNSServiceDiscover.resolveService(qName)
                        if (service.host != null) {
                            // The result is stored under the owner lock and only while the owner
                            // is running, so a stopped discoverer gets no late results.
                            synchronized(owner) {
                                if (owner.running) {
                                    owner.resolved[qName] = service
                                    owner.notifyListeners()
                                }
                            }
                        }
                        break
                    } catch (e: SocketException) {
                        Log.v("DNSServiceDiscover", e.message ?: "undocumented")
                        if (i + 1 < 2) {
                            SystemClock.sleep(2000)
                            if (owner.resolveJob == null) {
                                break
                            }
                        }
                    } catch (e: Throwable) {
                        Log.w("DNSServiceDiscover", e.message ?: e.javaClass.name)
                        break
                    }
                }
            }
            // A cleared job ends the loop here; otherwise the outer loop checks again whether new
            // names arrived.
            if (owner.resolveJob == null) {
                return
            }
        }
    }

}
