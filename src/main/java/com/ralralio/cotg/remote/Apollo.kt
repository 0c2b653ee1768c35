/*
 * Calls remote methods over HTTP POST, encoding each call as a binary Hessian-style request. Every
 * call goes through `callRemote`, which builds the request body, sends it with the shared
 * `HttpClient` and the headers from `addRequestHeaders`, and turns a fault reply into an
 * `ApolloCallFault`. When `authRequired` is true and `config.isOps` is set, the reply's auth-code
 * header is checked once by `checkAuthCode`, and the result is cached in `licenceState` for all
 * later calls. The public methods are thin typed wrappers that pass a method name and arguments
 * and cast the decoded result.
 */
package com.ralralio.cotg.remote

import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import android.util.Base64
import android.util.Log
import app.util.ConnectionConfig
import app.cronet.HttpResponse
import com.ralralio.cotg.Cotg
import com.ralralio.utility.http.HttpClient
import com.objectiflune.captureonthego.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Apollo(val config: ConnectionConfig) {
    /**
     * Holds 0 until the first check, then 1 if the code was valid or -1 if not; the value never
     * changes after that.
     */
    private var licenceState = 0

    constructor(serverURL: String) : this(ConnectionConfig(serverURL))

    /**
     * With state 1 this returns at once. With state 0 it checks the header and stores the result.
     * With state -1, every call throws code 498 without checking again.
     */
    private fun verifyLicence(response: HttpResponse<*>) {
        if (licenceState <= 0) {
            if (licenceState == 0) {
                val valid = isValidAuthCode(config.user, config.auth,
                    response.getHeader("X-ObjLune-AuthCode"))
                licenceState = if (valid) 1 else -1
                if (valid) { return }
            }
            val s = Cotg.getInstance()
            throw ApolloCallFault(s.getString(R.string.error_server_licence_error), 498)
        }
    }

    /**
     * Passes each header to the callback one by one. User and password are sent only when both are
     * non-null, and the depot only when it is non-empty.
     */
    private fun addRequestHeaders(req: (String, String) -> Unit) {
        defaultHeaders.forEach { req(it.key, it.value) }
        config.user.let { user ->
            config.password.let { password ->
                if (user != null && password != null) {
                    req("X-RalralioUser", user)
                    req("X-RalralioPassword", password)
                }
            }
        }
        config.depot.let { depot ->
            if (depot != null && depot.isNotEmpty())
                req("X-RalralioAgent", depot)
        }
        // Sends the default locale string, for example "en_US".
        req("X-RalralioLanguage", Locale.getDefault().toString())
    }

    /**
     * Runs on the IO dispatcher so the blocking stream and network work stays off the caller's
     * thread. Any non-null `respHeaders` map must be seeded with the header names wanted, because
     * only those keys are filled from the response.
     */
    private suspend fun callRemote(methodName: String, args: List<Any?>,
                                   respHeaders: MutableMap<String, String>?,
                                   authRequired: Boolean): Any? = withContext(Dispatchers.IO) {
        val url = config.url ?: throw IllegalStateException("Server URL is not set")

        val baos = ByteArrayOutputStream()
        // Request layout: 'c', major 1, minor 0, 'm', a two-byte name length, the name bytes, each
        // argument in order, then 'z'.
        DataOutputStream(baos).use { dos ->
            val v = 1
            dos.writeByte('c'.code)  // Call
            dos.writeByte(v)         // Major version
            dos.writeByte(0)         // Minor version
            dos.writeByte('m'.code)  // Method
            dos.writeShort(methodName.length) // Method name
            dos.write(methodName.toByteArray())
            args.forEach { arg ->
                Hessian.writeValue(dos, arg)    // Argument
            }
            dos.writeByte('z'.code)  // End marker
            dos.flush()
        }

        val bytes = baos.toByteArray()

        val httpClient = HttpClient.getInstance(Cotg.getInstance())
        httpClient.post(url, bytes, this@Apollo::addRequestHeaders).use { resp ->
            if (resp.statusCode != 200) {
                val s = Cotg.getInstance()
                throw RemoteException(if (resp.statusCode == 500)
                    s.getString(R.string.error_server_internal_error)
                else
                    "${s.getString(R.string.error)} ${resp.statusCode} ${resp.statusMessage}")
            }
            respHeaders?.let {
                // This replaces the values of keys that already exist and adds no new ones. Keys
                // whose header is missing keep the value the caller seeded.
                it.keys.forEach { key ->
                    val v = resp.getHeader(key)
                    if (v != null)
                        it[key] = v
                }
            }
            // The licence check needs only the headers, so it runs before the body is read; a
            // rejected licence throws without decoding anything.
            if (authRequired && config.isOps)
                verifyLicence(resp)
            val body = resp.awaitBody()
            val dis = DataInputStream(ByteArrayInputStream(body))
            // The lambda builds the exception for a fault reply. For example, "Not found (404)"
            // becomes message "Not found" with code 404. "Bad (x)" becomes "Bad" with code 0, and
            // a message with no '(' stays as it is with code 0.
            Hessian.readResponse(dis) {
                var m = it
                var code = 0
                // A fault message may end with "(code)"
                if (m.endsWith(")")) {
                    val idx = m.lastIndexOf('(')
                    val _code = if (idx >= 0) m.substring(idx + 1, m.lastIndex)
                        .toIntOrNull() ?: 0 else 0
                    if (idx >= 0) {
                        code = _code
                        m = m.substring(0, idx).trim()
                    }
                }
                ApolloCallFault("[$methodName] $m", code)
            }
        }
    }

    suspend fun call(methodName: String, args: List<Any?>, authRequired: Boolean): Any? =
        callRemote(methodName, args, null, authRequired)

    internal suspend fun callRemote(methodName: String, args: List<Any?>, authRequired: Boolean): Any? =
        callRemote(methodName, args, null, authRequired)

    /**
     * The identity call never requires auth, so it works before the licence state is known.
     */
    suspend fun getServerIdentity(): Map<String, Any> =
        callRemote("getIdentity", listOf(), null, false) as Map<String, Any>

    suspend fun serverIdentity() = getServerIdentity()

    suspend fun fetchStoreInfo() = getDepotIdentity()

    suspend fun depotIdentity() = getDepotIdentity()

    suspend fun getAuthToken(): String? = getDepotIdentity()["authtoken"] as? String

    /** The login is the e-mail address the user gives. */
    suspend fun resetPassword(user: String) = resetPasswordBlock(config.url!!, user, user)

    suspend fun getDepotIdentity(): Map<String, Any> {
        // Seeds the auth-code key so that `callRemote` copies that response header back into this
        // map.
        val h = mutableMapOf("X-ObjLune-AuthCode" to "")
        callRemote("getStoreDetailedInfo", listOf(null), h, false)
            .let {
                @Suppress("UNCHECKED_CAST") val map = it as Map<String, Any>
                val ac = h["X-ObjLune-AuthCode"]
                // Copies the result into a new map only when a non-empty code came back, so the
                // map returned by the call is never changed.
                return if (!ac.isNullOrEmpty()) HashMap(map).apply {
                    put("X-ObjLune-AuthCode", ac)
                } else map
            }
    }

    suspend fun getLogoutSchedule(): String =
        callRemote("getLogoutSchedule", listOf(), null, false) as String

    suspend fun getLoggingConfig(): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("getLoggingConfig", listOf(), null, true) as Map<String, Any>
    }

    suspend fun getAccountParticularInfo(user: String, password: String?): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("getAccountParticularInfo", listOf(user, password, null), null, false)
                as Map<String, Any>
    }

    suspend fun sendLogs(user: String, depot: String?, date: Date, logs: ArrayList<Any?>): String {
        return callRemote("sendLogs", listOf(user, depot, date, logs), null, true) as String
    }

    suspend fun getBookListLastChange(): Long =
        callRemote("getBookListLastChange", listOf(), null, true) as Long

    suspend fun getBookParticularInfo(bookId: String, infoBits: List<String>): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("getBookParticularInfo", listOf(bookId, infoBits), null, true)
                as Map<String, Any>
    }

    suspend fun getBookList(): List<String> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("getBookList", listOf(), null, true) as List<String>
    }

    suspend fun getEnhancedCategories(): List<Map<String, Any>> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("getEnhancedCategories", listOf(null), null, true) as List<Map<String, Any>>
    }

    suspend fun getBookItems(bookIds: List<String>): List<Map<String, Any>> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("getBookItems", listOf(bookIds), null, true) as List<Map<String, Any>>
    }

    suspend fun getPendingDownloads(): List<String> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("getPendingDownloadsNotCompleted", listOf(), null, true) as List<String>
    }

    suspend fun downloadResource(bookId: String): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("downloadResource", listOf(bookId, null), null, true) as Map<String, Any>
    }

    suspend fun completeDownload(ranges: Map<String, Any?>): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        return callRemote("completeDownload", listOf(ranges), null, true) as Map<String, Any>
    }

    companion object util {
        suspend fun invokeMethod(apollo: Apollo, methodName: String, args: List<Any?>, authRequired: Boolean) =
            apollo.call(methodName, args, authRequired)

        private val defaultHeaders: HashMap<String, String>

        /**
         * Runs once, when the companion is first used, so `Cotg.getInstance()` must already be
         * usable by then.
         */
        init {
            val cotg = Cotg.getInstance()

            defaultHeaders = hashMapOf(
                "Content-Type" to "x-application/hessian",
                "X-RalralioAgentVersion" to "23050034",
                "X-RalralioPlatform" to "android",
                "X-RalralioAppVersion" to "2023.1 (23050034)",
                "X-RalralioDeviceXInfo" to Settings.Secure.getString(cotg.contentResolver,
                                    Settings.Secure.ANDROID_ID).replace("-", ""),
                "X-RalralioDeviceType" to (truncateForLog("${Build.MODEL} " +
                                    "(${Build.PRODUCT}); ${Build.DEVICE}")),
                "X-RalralioDeviceOS" to
                    truncateForLog("Android ${Build.VERSION.RELEASE} " +
                                    "(API ${Build.VERSION.SDK_INT})")
            )
            // The verbose-error header is added only if the app reported ready when this block
            // ran; the header is not checked again later.
            if (cotg.isReady)
                defaultHeaders["X-VerboseError"] = "yes"
        }

        /**
         * Strings longer than 50 characters are cut to the first 47 plus "...", so the result is
         * never longer than 50 characters.
         */
        private fun truncateForLog(s: String): String =
            if (s.length > 50) s.substring(0, 47) + "..." else s


        /**
         * Cancellation is rethrown so coroutine cancellation still propagates. Any other error is
         * logged and treated as invalid, through null and then `?: false`.
         */
        fun isValidAuthCode(user: String?, auth: String?, authToken: String?): Boolean {
            return try {
                checkAuthCode(user, auth, authToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w("Apollo", e.message ?: e.javaClass.name)
                null
            } ?: false
        }

        private fun checkAuthCode(user: String?, auth: String?, authToken: String?): Boolean {
            // A null token fails here as well, because a null length is not 48. Forty-eight Base64
            // characters decode to 36 bytes.
            if (authToken?.length != 48) return false
            val bytes = Base64.decode(authToken, Base64.DEFAULT)
            if (bytes.size != 36) return false
            if (user == null || auth == null) return false
            // Token layout: bytes 0 to 15 are the salt, and bytes 16 to 35 are the expected
            // 20-byte HMAC-SHA1 of the user name.
            val salt = bytes.copyOfRange(0, 16)
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            // Derives a 256-bit key from `auth` with PBKDF2 over the salt, using 1000 iterations,
            // and uses that key for the HMAC over the user's bytes.
            val spec = PBEKeySpec(auth.toCharArray(), salt, 1000, 256)
            val secretKey = factory.generateSecret(spec)
            val hmac = Mac.getInstance("HmacSHA1")
            val key = SecretKeySpec(secretKey.encoded, hmac.algorithm)
            hmac.init(key)
            val result = hmac.doFinal(user.toByteArray())
            // Any mismatch in the 20 compared bytes rejects the token.
            if ((0 .. 19).any { result[it] != bytes[it + 16] })
                return false
            var time = 0L
            // Reads the first four salt bytes as an unsigned little-endian number of seconds. For
            // example, bytes 01 02 03 04 give 0x04030201.
            for (i in 3 downTo 0)
                time = (time shl 8) + (salt[i].toInt() and 0xff)
            val now = System.currentTimeMillis() / 1000
            // The token is accepted only while that time is still later than the current Unix time
            // in seconds.
            return time > now // valid auth token
        }
    }
}
