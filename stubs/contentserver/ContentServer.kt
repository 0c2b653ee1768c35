/*
 * Stand-in for the content server (the depot the app logs in to): Hessian 1.0 calls by HTTP POST,
 * encoded with the app's own codec, on 127.0.0.1 at a free port. Its answers come from the data
 * folder (users, catalog, settings) and from what earlier calls changed. It also serves the
 * bundles' files by GET, the signed server list, and keeps form posts and log uploads in [outDir].
 * It answers SSDP M-SEARCH ([ssdpPort]) and DNS-SD resolve queries ([mdnsPort]) on 127.0.0.1.
 * It issues no auth token and no licence authcode: an on-premise licence check always refuses.
 */
package stubs.contentserver

import com.ralralio.cotg.remote.Hessian
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date

class ContentServer(private val dataDir: File, val outDir: File, port: Int = 0) {
    companion object {
        const val SERVICE_TYPE = "urn:nu-book-com:service:CotgDepot:1"
        const val UDN = "uuid:stand-in-content-server"
        /** The DNS-SD instance name, of the type DNSServiceDiscover browses. */
        const val DNS_NAME = "Stand-in content server._cotgdepot._tcp.local"
    }

    private class Fault(message: String, code: Int) : Exception("$message ($code)")
    private class User(val login: String, var password: String, val store: String, val active: Boolean)
    private class Bundle(val id: String, val title: String, val format: String, val file: String, val cover: String, val category: String,
        val expiry: Date?)

    private val users = dataDir.resolve("users.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.trim().split(Regex("\\s+")).let { f -> User(f[0], f[1], f[2], f[3] == "active") } }
        .associateBy { it.login.lowercase() }
    private val catalog = dataDir.resolve("catalog.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('|').map(String::trim).let { f -> Bundle(f[0], f[1], f[2], f[3], f[4], f[5],
            f.getOrNull(6)?.let { d -> Date.from(java.time.LocalDate.parse(d).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()) }) } }
        .associateBy { it.id }.toMutableMap()
    /** Settings a run may change: logout schedule, log retention. */
    val settings = mutableMapOf("logoutSchedule" to "", "retentionDays" to "30")
    /** Bundles the server offers as templates (doctype 1); the others are documents (doctype 0). */
    val templates = mutableSetOf<String>()
    /** Bundles each user has completed downloading. */
    val completed = mutableMapOf<String, MutableSet<String>>()
    /** Push targets by device id. */
    val notificationTargets = mutableMapOf<String, String>()
    /** Logins that asked for a password reset, in order. */
    val resetRequests = mutableListOf<String>()
    /** A log send the server asks for, told by getLoggingConfig. */
    var logRequestedTime: Date? = null
    /** Files whose next GET is answered 503, as by a server under load. */
    val failNext: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    /** Each file GET answered, in order, as "200 /files/guide.pdf" or "304 ...". */
    val fileAnswers: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** Last status call per user. */
    val lastSeen = mutableMapOf<String, Date>()
    private var catalogChange = System.currentTimeMillis()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    private val ssdp = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /** The port this server answers SSDP M-SEARCH on, at 127.0.0.1. */
    val ssdpPort: Int get() = ssdp.localPort

    private val mdns = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /** The port this server answers multicast DNS queries on, at 127.0.0.1. */
    val mdnsPort: Int get() = mdns.localPort

    fun start() = apply {
        outDir.mkdirs()
        http.createContext("/") { ex -> ex.use { handle(it) } }
        http.start()
        Thread { answerSearches() }.apply { isDaemon = true }.start()
        Thread { answerDnsQueries() }.apply { isDaemon = true }.start()
    }

    /** Takes a bundle out of the store, as its publisher would: the catalog's last change moves on. */
    @Synchronized
    fun withdraw(bundleId: String) {
        catalog.remove(bundleId)
        catalogChange = System.currentTimeMillis() + 1
    }

    fun stop() {
        ssdp.close()
        mdns.close()
        http.stop(0)
    }

    /** Answers SRV and TXT questions for [DNS_NAME] with its port, attributes and address. */
    private fun answerDnsQueries() {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        while (!mdns.isClosed) {
            try {
                mdns.receive(packet)
            } catch (e: java.io.IOException) {
                return
            }
            val q = packet.data
            var pos = 12
            val asked = ArrayList<Int>()
            repeat(((q[4].toInt() and 0xff) shl 8) or (q[5].toInt() and 0xff)) {
                val labels = ArrayList<String>()
                // Labels are read only as plain length-prefixed strings. A compression pointer,
                // which DNS allows in names, is not followed here.
                while (q[pos].toInt() != 0) { labels.add(String(q, pos + 1, q[pos].toInt())); pos += q[pos] + 1 }
                val type = ((q[pos + 1].toInt() and 0xff) shl 8) or (q[pos + 2].toInt() and 0xff)
                pos += 5
                if (labels.joinToString(".").equals(DNS_NAME, true)) asked.add(type)
            }
            if (asked.isEmpty()) continue
            val out = ByteArrayOutputStream()
            val dos = DataOutputStream(out)
            fun name(n: String) { n.split('.').forEach { dos.writeByte(it.length); dos.write(it.toByteArray()) }; dos.writeByte(0) }
            fun record(n: String, type: Int, data: ByteArray) {
                // Every record has class IN and a fixed TTL of 120 seconds, with no cache-flush
                // bit.
                name(n); dos.writeShort(type); dos.writeShort(1); dos.writeInt(120); dos.writeShort(data.size); dos.write(data)
            }
            val records = ArrayList<() -> Unit>()
            if (33 in asked) records.add {
                val data = ByteArrayOutputStream().also { d -> DataOutputStream(d).run {
                    writeShort(0); writeShort(0); writeShort(http.address.port)
                    "standin.local".split('.').forEach { writeByte(it.length); write(it.toByteArray()) }; writeByte(0)
                } }.toByteArray()
                record(DNS_NAME, 33, data)
                record("standin.local", 1, InetAddress.getLoopbackAddress().address)
            }
            if (16 in asked) records.add {
                record(DNS_NAME, 16, listOf("prot=http", "path=/").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray())
            }
            // The reply's ID is always 0, not copied from the query as a unicast DNS answer does.
            // Flags 0x8400 mark it as an authoritative response.
            dos.writeShort(0); dos.writeShort(0x8400); dos.writeShort(0)
            dos.writeShort(asked.count { it == 33 || it == 16 } + if (33 in asked) 1 else 0)
            dos.writeShort(0); dos.writeShort(0)
            records.forEach { it() }
            val reply = out.toByteArray()
            mdns.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    /** Answers each M-SEARCH for this service type (or ssdp:all) with the description's location. */
    private fun answerSearches() {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        while (!ssdp.isClosed) {
            try {
                ssdp.receive(packet)
            } catch (e: java.io.IOException) {
                return
            }
            val lines = String(packet.data, 0, packet.length).split("\r\n")
            val target = lines.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substring(3)?.trim()
            if (lines.first().startsWith("M-SEARCH") && (target == SERVICE_TYPE || target == "ssdp:all")) {
                // One reply goes out at once, even for ssdp:all, and carries no EXT or SERVER
                // header. A UPnP device instead waits a random time up to MX, answers ssdp:all
                // once per device and service, and includes both headers.
                val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: $SERVICE_TYPE\r\n" +
                    "USN: $UDN::$SERVICE_TYPE\r\nLOCATION: ${url}description.xml\r\n\r\n").toByteArray()
                ssdp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
    }

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><URLBase>$url</URLBase>
<device><friendlyName>${identity()["name"]}</friendlyName><UDN>$UDN</UDN>
<serviceList><service><serviceType>$SERVICE_TYPE</serviceType><X_ServiceURL>/</X_ServiceURL></service></serviceList>
</device></root>""".toByteArray()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            // the lists of R.array.server_list_urls: servers-prod.txt, servers-beta.txt, servers-dev.txt
            ex.requestMethod == "GET" && path.matches(Regex("/servers(-\\w+)?\\.txt")) -> send(ex, 200, signedServerList())
            ex.requestMethod == "GET" && path == "/description.xml" -> {
                ex.responseHeaders.add("Content-Type", "text/xml")
                send(ex, 200, description())
            }
            ex.requestMethod == "GET" && path.startsWith("/files/") -> {
                val file = dataDir.resolve(path.removePrefix("/files/"))
                if (file.parentFile == dataDir && file.isFile && catalog.values.any { file.name == it.file || file.name == it.cover }) {
                    // Validators for conditional GETs: an unchanged file is answered 304.
                    val etag = "\"${file.length()}-${file.lastModified()}\""
                    ex.responseHeaders.add("ETag", etag)
                    ex.responseHeaders.add("Last-Modified", java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US)
                        .apply { timeZone = java.util.TimeZone.getTimeZone("GMT") }.format(Date(file.lastModified())))
                    val status = when {
                        failNext.remove(file.name) -> 503
                        // If-None-Match is matched only as one exact ETag, so a list or "*" gets
                        // 200. If-Modified-Since is not checked at all, though HTTP lets either
                        // give 304.
                        ex.requestHeaders.getFirst("If-None-Match") == etag -> 304
                        else -> 200
                    }
                    fileAnswers.add("$status $path")
                    send(ex, status, if (status != 200) ByteArray(0) else file.readBytes())
                } else send(ex, 404, ByteArray(0))
            }
            ex.requestMethod == "POST" && path == "/submit" -> {
                File(outDir, "forms").apply { mkdirs() }.resolve("form-${System.nanoTime()}.txt")
                    .writeBytes(ex.requestBody.readBytes())
                send(ex, 200, "OK".toByteArray())
            }
            ex.requestMethod == "POST" -> send(ex, 200, answer(ex))
            else -> send(ex, 405, ByteArray(0))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    /** This server's URL, signed (SHA1withRSA) with the private half of R.raw.serverkey. */
    private fun signedServerList(): ByteArray {
        val content = (url + "\n").toByteArray()
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(dataDir.resolve("serverkey.pk8").readBytes()))
        val signature = Signature.getInstance("SHA1withRSA").apply { initSign(key); update(content) }.sign()
        return content + signature
    }

    private fun answer(ex: HttpExchange): ByteArray {
        val input = DataInputStream(ex.requestBody.readBytes().inputStream())
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { dos ->
            dos.writeByte('r'.code); dos.writeByte(1); dos.writeByte(0)
            try {
                if (input.readUnsignedByte() != 'c'.code) throw Fault("Not a Hessian call", 400)
                input.readUnsignedByte(); input.readUnsignedByte()
                if (input.readUnsignedByte() != 'm'.code) throw Fault("No method", 400)
                val name = String(ByteArray(input.readUnsignedShort()).also { input.readFully(it) })
                val args = ArrayList<Any?>()
                var tag = input.readUnsignedByte()
                while (tag != 'z'.code) {
                    args.add(Hessian.readValue(input, tag))
                    tag = input.readUnsignedByte()
                }
                val user = ex.requestHeaders.getFirst("X-RalralioUser")
                val password = ex.requestHeaders.getFirst("X-RalralioPassword")
                Hessian.writeValue(dos, call(name, args, user, password))
            } catch (f: Fault) {
                dos.writeByte('f'.code)
                Hessian.writeValue(dos, "code"); Hessian.writeValue(dos, "ServiceException")
                Hessian.writeValue(dos, "message"); Hessian.writeValue(dos, f.message)
                dos.writeByte('z'.code)
            }
            dos.writeByte('z'.code)
        }
        return out.toByteArray()
    }

    private fun identity() = mapOf("name" to "Stand-in content server", "instance" to "local", "version" to "1.0",
        "ext" to listOf("pwreset"))

    private fun account(login: String?, password: String?): User? =
        users[login?.lowercase()]?.takeIf { it.password == password && it.active }

    private fun signedIn(login: String?, password: String?) =
        account(login, password) ?: throw Fault("Authentication failed", 105)

    /** Categories by their path of names ("Forms/Delivery"), each level one category, numbered from 1. */
    private val categoryIds get() = catalog.values.flatMap { b -> b.category.split('/').indices.map { b.category.split('/').take(it + 1).joinToString("/") } }
        .distinct().sorted().withIndex().associate { (i, path) -> path to i + 1 }

    /** A category's path of ids, as the app stores it: "/2/3". */
    private fun idPath(namePath: String) = namePath.split('/').indices
        .joinToString("") { "/" + categoryIds[namePath.split('/').take(it + 1).joinToString("/")] }

    private fun bundleInfo(b: Bundle) = mapOf(
        "bundleId" to b.id, "title" to b.title, "format" to b.format, "doctype" to if (b.id in templates) 1 else 0, "categories" to listOf(idPath(b.category)),
        "coverurl" to url + "files/" + b.cover, "lastChange" to Date(catalogChange)
    ) + listOfNotNull(b.expiry?.let { "expiration" to it })

    private fun bundle(id: Any?) = catalog[id as? String] ?: throw Fault("Unknown bundle $id", 404)

    @Synchronized
    private fun call(name: String, args: List<Any?>, login: String?, password: String?): Any? = when (name) {
        "getIdentity" -> identity()
        "getAccountParticularInfo" -> users[(args[0] as? String)?.lowercase()]
            ?.takeIf { it.password == args[1] }
            ?.let { u ->
                if (u.active) mapOf("isValidLogin" to "yes", "StoreID" to u.store)
                else mapOf("isValidLogin" to "no", "StoreID" to u.store, "why" to "user_unactivated")
            } ?: mapOf("isValidLogin" to "no")
        "getStoreDetailedInfo" -> signedIn(login, password).let { u ->
            mapOf("StoreID" to u.store, "name" to u.store, "iconurl" to url + "files/" + catalog.values.first().cover)
        }
        "resetPassword" -> {
            val u = users[(args[0] as? String)?.lowercase()] ?: throw Fault("Unknown account", 404)
            resetRequests.add(u.login)
            true
        }
        "getLogoutSchedule" -> settings["logoutSchedule"] ?: ""
        "getLoggingConfig" -> signedIn(login, password).let {
            mapOf("allowClear" to true, "retentionDays" to (settings["retentionDays"]?.toInt() ?: -1),
                "logRequestedTime" to logRequestedTime)
        }
        "sendLogs" -> {
            signedIn(login, password)
            val dir = File(outDir, "logs").apply { mkdirs() }
            dir.resolve("${args[0]}-${(args[2] as Date).time}.txt")
                .writeText((args[3] as List<*>).joinToString("\n"))
            "OK"
        }
        "getBookListLastChange" -> signedIn(login, password).let { catalogChange }
        "getBookList" -> signedIn(login, password).let { catalog.keys.toList() }
        "getBookItems" -> signedIn(login, password).let { (args[0] as List<*>).map { bundleInfo(bundle(it)) } }
        "getEnhancedCategories" -> signedIn(login, password).let {
            categoryIds.map { (path, id) -> mapOf("id" to id, "path" to idPath(path), "name" to path.substringAfterLast('/')) }
        }
        "getBookParticularInfo" -> signedIn(login, password).let {
            val info = bundleInfo(bundle(args[0]))
            (args[1] as List<*>).associateWith { info[it] }
        }
        "getPendingDownloadsNotCompleted" -> signedIn(login, password).let { u ->
            catalog.keys.filter { it !in completed[u.login].orEmpty() }
        }
        "downloadResource" -> signedIn(login, password).let {
            val b = bundle(args[0])
            mapOf("bundleId" to b.id, "url" to url + "files/" + b.file, "format" to b.format,
                "length" to dataDir.resolve(b.file).length())
        }
        "completeDownload" -> signedIn(login, password).let { u ->
            val b = bundle((args[0] as Map<*, *>)["bundleId"])
            completed.getOrPut(u.login) { mutableSetOf() }.add(b.id)
            bundleInfo(b)
        }
        "updateStatus" -> signedIn(login, password).let { u -> lastSeen[u.login] = Date(); true }
        "registerNotificationTarget" -> { notificationTargets[args[0] as String] = args[1] as String; true }
        "unregisterNotificationTarget" -> notificationTargets.remove(args[0] as String) != null
        else -> throw Fault("No such method: $name", 404)
    }
}
