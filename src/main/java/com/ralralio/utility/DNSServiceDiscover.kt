/*
 * Finds services of one DNS-SD type on the local network and turns their instance names into host,
 * port and TXT attributes. start and stop run under the object's lock and begin or end NSD
 * discovery through discoveryListener. restartPending keeps a second discover or stop call from
 * reaching NsdManager while one is still outstanding. pendingKeys and resolveJob hold the names
 * still to resolve and the work resolving them, and resolved collects the results. notifyListeners
 * hands a copy of resolved to the listener on scope, and services is an ExpiringCache on the main
 * looper whose changes go to a DNSServiceDiscoverDebouncer.
 */
package com.ralralio.utility

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * DNS-SD discovery of the content servers on the LAN: NSD finds the service names, which are then
 * resolved (SRV, TXT and A records) by a multicast DNS query of our own. The listener gets every
 * resolved service, by name, on [scope].
 */
class DNSServiceDiscover(context: Context, val scope: CoroutineScope, private val listener: (Map<String, Device>) -> Unit) {
    /**
     * host and name can be null, and resolveService leaves port at 0 and host null when the reply
     * had no SRV record for the queried name.
     */
    class Info(val host: String?, val port: Int, val name: String?)
    class Txt(val attributes: Map<String, String>)
    /**
     * host goes through info, so it is null when either info or its host is missing.
     */
    class Device(val info: Info?, val txt: Txt?) {
        val host: String? get() = info?.host
    }

    /**
     * Called on every put, not only on expiry; a null value means the key was removed.
     */
    fun interface Listener<K, V> {
        fun onEvicted(key: K, value: V?)
    }

    /** Values that drop out (as null) when not seen again within [ttl] ms; every change goes to [listener]. */
    class ExpiringCache<K, V>(private val ttl: Long, val handler: Handler?, val listener: Listener<K, V>) {
        /**
         * Expiry times in uptimeMillis, only for keys with a non-null value.
         */
        val expiries = LinkedHashMap<K, Long>()
        /**
         * Keeps null for removed keys instead of dropping them, so a removed key stays here until
         * clear.
         */
        val values = HashMap<K, V?>()
        /**
         * Earliest expiry a task has been posted for, 0 when none has been; a put posts a new task
         * only for an earlier expiry.
         */
        var scheduledAt = 0L

        @Suppress("UNCHECKED_CAST")
        fun put(key: K, value: V?) {
            values[key] = value
            if (value == null) expiries.remove(key) else {
                // Example: ttl 300000 at uptime 1000 gives expiry 301000.
                val expiry = SystemClock.uptimeMillis() + ttl
                expiries[key] = expiry
                // A later expiry posts nothing, since an earlier task is already pending; with a
                // null handler nothing is ever scheduled.
                if (scheduledAt == 0L || expiry < scheduledAt) {
                    scheduledAt = expiry
                    // The cast is needed because CacheExpiryTask takes an ExpiringCache of Any
                    // keys and values.
                    handler?.postAtTime(CacheExpiryTask(this as ExpiringCache<Any, Any>), expiry)
                }
            }
            // Runs after both maps are updated, for additions and null removals alike.
            listener.onEvicted(key, value)
        }

        /**
         * Does not call the listener, so clearing reports nothing.
         */
        fun clear() {
            expiries.clear()
            values.clear()
        }
    }

    companion object {
        /** Where resolve queries go: the mDNS group, a setting that tests point at this machine. */
        var multicastGroup = "224.0.0.251"
        var multicastPort = 5353

        /** Resolves a service instance name ("name._type._tcp.local") to its host, port and TXT attributes. */
        fun resolveService(qName: String): Device {
            // DNS header of 12 bytes: id and flags 0, question count 2, answer, authority and
            // additional counts 0.
            val query = ByteArrayOutputStream().apply {
                write(byteArrayOf(0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0))
                // Two questions for the same name, SRV (33) then TXT (16), each with class IN (1).
                for (type in intArrayOf(33, 16)) {
                    writeName(this, qName)
                    write(byteArrayOf(0, type.toByte(), 0, 1))
                }
            }.toByteArray()
            // Uses a fresh socket for each call and reads only the first reply datagram that
            // arrives within 2000 ms, so records sent in a later packet are not seen.
            val answer = DatagramSocket().use { socket ->
                socket.soTimeout = 2000
                socket.send(DatagramPacket(query, query.size, InetAddress.getByName(multicastGroup), multicastPort))
                val packet = DatagramPacket(ByteArray(9000), 9000)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    // A timeout becomes a SocketException that names the query.
                    throw SocketException("No answer for $qName")
                }
                // Trims the 9000-byte buffer to the bytes actually received.
                packet.data.copyOf(packet.length)
            }
            var port = 0
            var target: String? = null
            val attributes = HashMap<String, String>()
            val addresses = HashMap<String, String>()
            // Answer, authority and additional records are walked alike, so an A record in the
            // additional section is found as well.
            val count = (u16(answer, 6) + u16(answer, 8) + u16(answer, 10))
            var pos = 12
            // Skips the echoed questions: each one is a name plus 4 bytes of type and class.
            repeat(u16(answer, 4)) { pos = readName(answer, pos).second + 4 }
            repeat(count) {
                val (name, end) = readName(answer, pos)
                // After the name come type (2 bytes), class (2), TTL (4) and data length (2) at
                // end + 8, then the data at end + 10.
                val type = u16(answer, end)
                val length = u16(answer, end + 8)
                val data = end + 10
                when (type) {
                    // SRV data is priority and weight (4 bytes), then port, then the target name;
                    // only a record for the queried name counts, compared ignoring case.
                    33 -> if (name.equals(qName, true)) {
                        port = u16(answer, data + 4)
                        target = readName(answer, data + 6).first
                    }
                    16 -> if (name.equals(qName, true)) {
                        var p = data
                        while (p < data + length) {
                            // TXT data is a run of length-prefixed strings. Entries without '='
                            // are skipped, and a repeated key keeps its last value. Example: the
                            // bytes 5, 'a', '=', '1', '2', '3' give a -> 123.
                            val entry = String(answer, p + 1, answer[p].toInt() and 0xff)
                            if (entry.contains('=')) attributes[entry.substringBefore('=')] = entry.substringAfter('=')
                            p += 1 + (answer[p].toInt() and 0xff)
                        }
                    }
                    // Every A record is kept under its lowercased owner name, whatever name it
                    // belongs to, and its 4 address bytes become dotted text.
                    1 -> addresses[name.lowercase()] = InetAddress.getByAddress(answer.copyOfRange(data, data + 4)).hostAddress!!
                }
                // Moves on by the stated data length, whatever the type, so unknown records are
                // skipped.
                pos = data + length
            }
            // Uses the SRV target's address when the reply carried an A record for it, else the
            // target without '.local'; null without SRV. Example: target 'box.local' and no A
            // record give host 'box'.
            val host = target?.let { addresses[it.lowercase()] ?: it.removeSuffix(".local") }
            // The name is the first label of the query, e.g. 'printer' from
            // 'printer._x._tcp.local'.
            return Device(Info(host, port, qName.substringBefore('.')), Txt(attributes))
        }

        /**
         * Big-endian unsigned 16-bit value at the offset.
         */
        private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)

        private fun writeName(out: ByteArrayOutputStream, name: String) {
            // A trailing dot is dropped first so no empty label is written; each label is written
            // as its length byte and then its bytes, and a 0 byte ends the name.
            name.trimEnd('.').split('.').forEach { label ->
                val bytes = label.toByteArray()
                out.write(bytes.size)
                out.write(bytes)
            }
            out.write(0)
        }

        /** A name at [start] (following compression pointers) and the offset after it. */
        private fun readName(b: ByteArray, start: Int): Pair<String, Int> {
            val labels = ArrayList<String>()
            var pos = start
            var end = -1
            while (true) {
                // end is fixed at the first terminator or pointer, so the returned offset is the
                // one after the name as stored, not after the labels a pointer leads to.
                val len = b[pos].toInt() and 0xff
                when {
                    len == 0 -> { if (end < 0) end = pos + 1; break }
                    // A pointer has the top two bits set, and its other 14 bits give the offset to
                    // continue at. Example: label 'a' at offset 20, then c0 0c, returns end 24.
                    len >= 0xc0 -> { if (end < 0) end = pos + 2; pos = ((len and 0x3f) shl 8) or (b[pos + 1].toInt() and 0xff) }
                    else -> { labels.add(String(b, pos + 1, len)); pos += len + 1 }
                }
            }
            return labels.joinToString(".") to end
        }
    }

    val serviceType = "_cotgdepot._tcp."
    val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    val discoveryListener = NsdDiscoveryListener(this)
    var running = false
    /**
     * While restartPending is set, a call to NsdManager is outstanding, and start and stop only
     * change running.
     */
    var restartPending = false
    /** Names waiting to be resolved, in order; also the lock of that queue. */
    val pendingKeys = LinkedHashMap<String, Any?>()
    var resolveJob: Job? = null
    val resolved = HashMap<String, Device>()
    /**
     * Entries live 300000 ms, and expiry tasks run on the main looper.
     */
    val services = ExpiringCache<String, Any>(300000, Handler(Looper.getMainLooper()),
        Listener(DNSServiceDiscoverDebouncer(this)::invoke))

    fun notifyListeners() {
        // Copies resolved before launching, so later changes to the map do not reach the
        // listener's snapshot.
        val snapshot = HashMap(resolved)
        scope.launch { listener(snapshot) }
    }

    /**
     * Synchronized on this so that start and stop do not interleave.
     */
    fun start() = synchronized(this) {
        if (running) return
        running = true
        if (!restartPending) {
            restartPending = true
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        }
    }

    fun stop() = synchronized(this) {
        if (!running) return
        running = false
        if (!restartPending) {
            restartPending = true
            nsdManager.stopServiceDiscovery(discoveryListener)
        }
        // Empties the queue under its own lock, the one pendingKeys is documented to be.
        synchronized(pendingKeys) { pendingKeys.clear() }
        resolveJob?.cancel()
        resolveJob = null
        // Neither cache clear nor this clear of resolved notifies anyone.
        services.clear()
        resolved.clear()
    }
}
