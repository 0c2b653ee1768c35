/*
 * Finds devices on the local network that offer one service type, using SSDP. A coroutine loop
 * multicasts an M-SEARCH and collects distinct replies for about two seconds. Each reply that is
 * an HTTP 200 with a LOCATION header has its XML description downloaded and parsed into a Device.
 * The results are merged with the previous scan's devices by uid, using each old device's ttl. The
 * listener gets the whole map only when the set of uids changes. Sockets and HTTP run on the IO
 * dispatcher; the merge, the devices field and listener calls run in the given scope.
 */
package com.ralralio.utility

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import app.util.SimpleXmlParser
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParserFactory
import app.common.exceptionReporter

/**
 * The listener receives the full uid-keyed map from the scope passed in, not from the IO thread.
 */
class SSDPServiceDiscover(uiScope: CoroutineScope, private val listener: (Map<String, Device>) -> Unit)
{
    /**
     * Being a companion, multicastGroup and multicastPort are shared by every instance of the
     * discoverer.
     */
    companion object Parser
    {
        /** Where M-SEARCH goes: the SSDP multicast group, a setting that tests point at this machine. */
        var multicastGroup = "239.255.255.250"
        // Both target fields are read when each scan builds and sends its request, so a change
        // takes effect at the next scan.
        var multicastPort = 1900

        // Returns the index of the '\r' of the first CRLF at or after start, or -1; the loop stops
        // one byte early so a lone trailing '\r' is never matched, e.g. "AB\r\n" from 0 gives 2.
        private fun indexOfLineEnd(start: Int, data: ByteArray): Int
        {
            for (i in start until data.size - 1)
            {
                if (data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte()) { return i}
            }

            return -1
        }

        // Walks the children of the device element with the same nextElementName/skipElement
        // pairing as the caller; fields that never appear keep the builder's empty defaults.
        fun readDeviceFields(reader: SimpleXmlParser, serviceType: String, device: Device.Builder)
        {
            var name = reader.nextElementName()

            while (name != null)
            {
                when (name)
                {
                    "friendlyName" -> device.serverName = reader.readText().trim()
                    "UDN"          -> device.uid = reader.readText().trim()
                    "serviceList"  ->
                    {
                        // serviceUrl keeps the URL of the first service whose serviceType matches;
                        // once it is set, later service elements are only skipped.
                        var element = reader.nextElementName()
                        var serviceUrl: String? = null

                        while (element != null)
                        {
                            // Services are examined until one of the wanted type yields a URL
                            if (serviceUrl == null && element == "service")
                            {
                                var matched = false

                                element = reader.nextElementName()

                                while (element != null)
                                {
                                    // The match is decided only after all children are read, so
                                    // X_ServiceURL may come before or after serviceType.
                                    if (element == "serviceType") { matched = serviceType == reader.readText().trim() }
                                    else if (element == "X_ServiceURL") { serviceUrl = reader.readText().trim() }

                                    reader.skipElement()
                                    element = reader.nextElementName()
                                }

                                // A matching service with no X_ServiceURL leaves serviceUrl null,
                                // so the search moves on to the next service.
                                if (!matched) { serviceUrl = null }
                            }

                            reader.skipElement()
                            element = reader.nextElementName()
                        }

                        // An empty string means no matching service had a URL; parseDescription
                        // skips URL resolution in that case.
                        device.serviceUrl = serviceUrl ?: ""
                    }
                }

                reader.skipElement()
                name = reader.nextElementName()
            }
        }

        // customBaseUrl is the LOCATION URL; it resolves a relative service URL unless the
        // document supplies a URLBase, which replaces it.
        fun parseDescription(customBaseUrl: String, stream_: InputStream, serviceType: String): Device
        {
            var baseUrl = customBaseUrl
            val device = Device.Builder()
            val factory = XmlPullParserFactory.newInstance()

            factory.isNamespaceAware = true

            val xpp = factory.newPullParser()
            val stream = stream_ as? BufferedInputStream ?: BufferedInputStream(stream_)

            SimpleXmlParser(xpp, stream).use()
            {
                // Without a root element, a Device with all-empty fields is returned rather than
                // null.
                if (!it.findRootElement()) { return Device(device.uid, device.serverName, device.serviceUrl) }

                var name = it.nextElementName()

                while (name != null)
                {
                    when (name)
                    {
                        "URLBase" -> baseUrl = it.readText().trim()
                        "device"  -> readDeviceFields(it, serviceType, device)
                    }

                    it.skipElement()
                    name = it.nextElementName()
                }

                if (device.serviceUrl.isNotEmpty() && Uri.parse(device.serviceUrl).isRelative)
                {
                    // If resolution fails, the error is reported and the unresolved relative URL
                    // is kept.
                    try { device.serviceUrl = URL(URL(baseUrl), device.serviceUrl).toString() }
                    catch (e: CancellationException) { throw e }
                    catch (e: Throwable)
                    {
                        exceptionReporter?.invoke(e)
                        Log.w("SSDPServiceDiscover", e.message ?: e.javaClass.name)
                    }
                }
            }

            return Device(device.uid, device.serverName, device.serviceUrl)
        }

        // Returns null for a non-200 status, for a header block with no usable LOCATION, or for
        // any download or parse error; only the first LOCATION header is used.
        fun parseResponse(serviceType: String, data: ByteArray): Device?
        {
            try
            {
                // Parse the header and bail if this response isn't a successful one with a location
                var start = 0
                var end = indexOfLineEnd(start, data)

                if (end < 0) { return null }
                // Only the status line is checked, and it must begin with exactly "HTTP/1.1 200".
                if (!String(data, start, end - start).startsWith("HTTP/1.1 200")) { return null }

                start = end + 2

                // end > start means a non-empty header line; a blank line (end == start) ends the
                // headers, and -1 means no further CRLF.
                while ((indexOfLineEnd(start, data).also { end = it }) > start)
                {
                    val line = String(data, start, end - start)
                    val index = line.indexOf(':')

                    start = end + 2

                    if (index < 0) { continue }
                    // Header names are trimmed and compared without regard to case.
                    if (line.substring(0, index).trim().uppercase() != "LOCATION") { continue }

                    val url = line.substring(index + 1).trim()

                    // An empty LOCATION stops the header scan, so the method returns null.
                    if (url.isNotEmpty())
                    {
                        try
                        {
                            // Download and parse the service description to extract the service URL and
                            // friendly name of the service
                            return parseDescription(url, URL(url).openConnection().apply { connectTimeout = 2000; readTimeout = 2000 }.getInputStream(), serviceType)
                        }
                        catch (e: FileNotFoundException)
                        {
                            // Passed on to the handler below
                            throw e
                        }
                    }
                    else { break }
                }
            }
            catch (e: CancellationException) { throw e }
            catch (e: Throwable)
            {
                exceptionReporter?.invoke(e)
                Log.w("SSDPServiceDiscover", e.message ?: e.javaClass.name)
            }

            return null
        }
    }

    /**
     * uid, serverName and serviceUrl are fixed once built; only ttl changes, through the scan
     * merge.
     */
    class Device(val uid: String, val serverName: String, val serviceUrl: String)
    {
        class Builder
        {
            var uid = ""
            var serverName = ""
            var serviceUrl = ""
        }

        /**
         * Starts at 1 for each newly parsed device and is decremented once per scan while the
         * object stays in devices; a missing device is kept while the count is not below zero.
         */
        var ttl = 1
    }

    private val scope = uiScope

    /**
     * The last map given to the listener; it is replaced only when the set of uids changes.
     */
    private var devices: Map<String, Device> = emptyMap()

    /**
     * This value is sent as the M-SEARCH ST and is also matched against serviceType in each
     * description.
     */
    private val serviceType = "urn:nu-book-com:service:CotgDepot:1"

    private var job: Job? = null

    /**
     * Cancellation takes effect at the next suspension point or isActive check, so a blocking
     * receive may first run out its remaining timeout.
     */
    fun stop()
    {
        job?.cancel()
        job = null
    }

    fun start()
    {
        // Cancelling before relaunching prevents the same instance from starting a second scan
        // loop.
        job?.cancel()
        job = scope.launch()
        {
            while (true)
            {
                // socketTimeout is the total receive window per scan; scanRate is the pause after
                // each scan, so scans are about 30 s plus collection and parsing time apart.
                val socketTimeout = 2000
                val scanRate = 30_000
                val request = "M-SEARCH * HTTP/1.1\r\n" +
                              "HOST: $multicastGroup:$multicastPort\r\n" +
                              "MAN: \"ssdp:discover\"\r\n" +
                              "MX: 1\r\n" +
                              "ST: $serviceType\r\n" +
                              "\r\n"

                // Blocking socket and HTTP work run off the scope's thread; the block yields the
                // parsed devices, or an empty list if an error stopped the scan.
                val experimental = withContext(Dispatchers.IO)
                {
                    val result = mutableListOf<Device>()

                    try
                    {
                        val multicastAddress = InetAddress.getByName(multicastGroup)
                        val packets = mutableListOf<ByteArray>()

                        // An unbound DatagramSocket gets an ephemeral port, and devices send their
                        // unicast replies to it.
                        DatagramSocket().use()
                        { socket ->

                            socket.reuseAddress = true

                            socket.send(DatagramPacket(request.toByteArray(), request.length, multicastAddress, multicastPort))

                            // Datagrams longer than 1024 bytes are cut to the buffer size by
                            // DatagramSocket.
                            val buffer = ByteArray(1024)
                            val datagramPacket = DatagramPacket(buffer, buffer.size)
                            // Hashes of the responses kept so far, so that repeated responses are parsed once
                            val processed = mutableSetOf<Long>()

                            // timeout is a budget shared by all receives, e.g. 2000 ms with a
                            // reply after 300 ms leaves 1700. The guard keeps soTimeout from being
                            // set to 0, which would block forever.
                            var timeout = socketTimeout
                            while (timeout > 0 && isActive)
                            {
                                try
                                {
                                    socket.soTimeout = timeout
                                    val timeA = SystemClock.uptimeMillis()
                                    socket.receive(datagramPacket)
                                    timeout -= (SystemClock.uptimeMillis() - timeA).toInt()

                                    // Copying is needed because the same buffer is reused by the
                                    // next receive.
                                    val message = datagramPacket.data.copyOfRange(0, datagramPacket.length)
                                    val digest = MessageDigest.getInstance("SHA-1").digest(message)

                                    var l = 0L
                                    // The first 8 bytes of the SHA-1 are packed little-endian into
                                    // a Long, so byte-identical replies share one key.
                                    repeat(minOf(digest.size, Long.SIZE_BYTES)) { l = l or ((digest[it].toLong() and 0xFF) shl (it * 8)) }

                                    if (l !in processed)
                                    {
                                        packets.add(message)
                                        processed.add(l)
                                    }
                                }
                                catch (exception: SocketTimeoutException) { break }
                           }
                        }

                        // Parsing runs after the socket is closed, so description downloads do not
                        // use up the receive window.
                        for (i in packets)
                        {
                            parseResponse(serviceType, i)?.let { result.add(it) }
                        }
                    }
                    catch (e: CancellationException) { throw e }
                    catch (e: Throwable)
                    {
                        exceptionReporter?.invoke(e)
                        Log.w("SSDPServiceDiscover", e.message ?: e.javaClass.name)
                    }

                    result
                }

                // Devices missing from this scan are kept for one more scan before they are dropped
                val experimental2 = experimental.associateBy { it.uid }.toMutableMap()
                val latestDevices = experimental2.toMutableMap() // copy that supports add

                for (it in devices.values)
                {
                    // The decrement changes the Device objects in the map last given to the
                    // listener. Example: ttl 1 becomes 0 and is kept if missing; the next scan
                    // makes it -1 and drops it.
                    if (--it.ttl < 0) { continue }
                    // Devices found in this scan take precedence over old entries, so they come in
                    // fresh with ttl 1.
                    if (it.uid !in experimental2) { latestDevices[it.uid] = it }
                }

                // Trigger listeners if the list of devices has changed
                if (devices.keys != latestDevices.keys)
                {
                    // When the keys match, the old map and its objects stay, so their ttl keeps
                    // counting down from scan to scan.
                    devices = latestDevices

                    listener(devices)
                }

                // Wait before rescanning the network
                delay(scanRate.toLong())
            }
        }
    }
}
