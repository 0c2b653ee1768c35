/*
 * Handles user sign-in and session upkeep. Credentials go through doServerPolling to each
 * candidate server, and a successful profile is saved and also cached on the device, encrypted or
 * hashed, so a later login can succeed offline. Server responses and auth tokens are checked with
 * verifySignature against a bundled RSA public key. Logout schedules are fetched on a throttle,
 * parsed into TimeSpec lists, and either trigger a logout or set the saved connection's expiry.
 * The timestamps held in the object are shared throttle state across calls, with 0 meaning "never
 * done yet".
 */
package com.ralralio.cotg.remote

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralralio.cotg.BaseActivity
import com.ralralio.cotg.Cotg
import com.ralralio.utility.http.HttpClient
import com.objectiflune.captureonthego.R
import app.util.AppPrefs
import app.util.ConnectionConfig
import app.util.DialogUtils
import app.util.LogExceptionHandler
import app.util.TimeSpec
import app.common.CoroutineHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min
import org.json.JSONObject

object LoginManager {
    /**
     * Both timestamps use SystemClock.elapsedRealtime, so they are unaffected by wall-clock
     * changes; 0 means the check has not yet run in this process.
     */
    private var lastServerAuthTime = 0L
    /**
     * The result code of the last authorization check; 0 selects the 24-hour recheck interval and
     * any other value selects the 1-hour one.
     */
    private var lastServerAuthResult = 11L
    private var lastScheduleCheckTime = 0L
    internal var lastScheduleApplyTime = 0L
    /**
     * Memoizes the last parsed schedule string together with its TimeSpec list, so the same stored
     * string is not parsed again on every apply.
     */
    private var cachedSchedules: Pair<String, List<TimeSpec>>? = null

    /**
     * Pairs a server status code with the connection profile; setUserCredentials treats code 0 as
     * success and returns any other code unchanged.
     */
    class AuthResult(val code: Int, val profile: ConnectionConfig)

    internal suspend fun checkAccountExist(
        serverUrl: String,
        sUser: String,
        sPassword: String
    ): Pair<Boolean, String?> {
        /**
         * Returns whether the server reports the login as valid, which is true only when
         * isValidLogin is exactly "yes", together with the StoreID when one is present as a
         * string.
         */
        val extra = Apollo(serverUrl).getAccountParticularInfo(sUser, sPassword)
        val valid = "yes" == (extra["isValidLogin"] as? String)
        return valid to (extra["StoreID"] as? String)
    }

    internal suspend fun fetchServerUrls(address: String): List<String> {
        val http = HttpClient.getInstance(Cotg.app)
        // The response is closed by use() on every path, including the early return.
        http.get(address, null).use { resp ->
            if (resp.statusCode == 200) {
                val body = resp.awaitBody()
                // The body must be the payload followed by a 256-byte signature. A bad signature
                // or a missing body yields an empty array, which splits into no URLs.
                val content = verifySignature("SHA1withRSA", body ?: ByteArray(0)).decodeToString()
                // Splits on spaces, tabs and line breaks and drops the empty pieces, so "a\r\nb "
                // yields ["a", "b"].
                return content.split(' ', '\n', '\r', '\t').filter { it.isNotEmpty() }
            }
        }
        return emptyList()
    }

    /**
     * Maps the serverMode preference to an index in CoroutineHelpers.serverUrls: "dev" uses 2,
     * "beta" uses 1, and any other value uses 0. The list must therefore hold at least three
     * entries for dev mode.
     */
    internal fun getServerBaseUrl(): String {
        val urls = CoroutineHelpers.serverUrls
        return AppPrefs.get(Cotg.app).getString("serverMode", "prod").let {
            when (it) {
                "dev" -> urls[2]
                "beta" -> urls[1]
                else -> urls[0]
            }
        }
    }

    // Runs the request on the IO dispatcher and hands back either its result or the last error
    private suspend fun <T> doServerPolling(
        customUrl: String?,
        request: suspend (String) -> T?
    ): Pair<T?, Throwable?> = withContext(Dispatchers.IO) {
        // A non-empty custom URL is tried alone; otherwise the candidate list is downloaded and
        // its signature checked first.
        val urls = if (customUrl.isNullOrEmpty()) fetchServerUrls(getServerBaseUrl()) else listOf(customUrl)
        var error: Throwable? = null
        for (url in urls) {
            try {
                val result = request(url)
                // URLs are tried in order. The first non-null result wins, and a later success
                // also clears any earlier error because the error is not returned with it.
                if (result != null) {
                    return@withContext result to null
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine still stops; every other failure is
                // remembered, and only the most recent one is kept.
                if (t is CancellationException) throw t
                error = t
            }
        }
        // Gives (null, null) when every URL returned null without throwing, or when the URL list
        // was empty.
        null to error
    }

    private fun normalizeUrl(s: String): String {
        val uri = Uri.parse(s)
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: ""
        var host = uri.encodedUserInfo?.takeIf { it.isNotEmpty() }?.plus("@") ?: ""
        host += (uri.host?.lowercase(Locale.ROOT) ?: "")
        val port = uri.port
        // Port 80 is dropped only for http and port 443 only for https; any other explicit port is
        // kept.
        if (port >= 0 && !((port == 80 && scheme == "http") || (port == 443 && scheme == "https"))) {
            host += ":$port"
        }
        // Path and query are re-encoded while keeping the listed reserved characters, so two URLs
        // that differ only in escaping of other characters compare equal.
        var path = uri.encodedPath
            ?.let { Uri.encode(it, "@#&=+,:?/%") }
            ?.takeIf { it.isNotEmpty() }
            ?: "/"
        var q = uri.encodedQuery
        if (!q.isNullOrEmpty()) {
            q = "?" + Uri.encode(q, "@#&=+,:?/%")
        } else {
            q = ""
        }
        return "$scheme://$host$path$q"
    }

    /**
     * Returns 12 when an argument is missing, and 11 when the token is not Base64 or is 256 bytes
     * or shorter. It returns 12 when the signature, JSON fields, server or depot do not match, 13
     * when the time window excludes now, and 0 when everything matches.
     */
    internal fun validateAuthToken(url: String?, depot: String?, authToken: String?): Int {
        var result = 12
        if (url != null && depot != null && !authToken.isNullOrEmpty()) {
            result = 11
            try {
                val bytes = Base64.decode(authToken, 0)
                // A token of 256 bytes or less cannot hold both the payload and the RSA-2048
                // signature, so the result stays 11.
                if (bytes.size > 256) {
                    result = 12
                    val decoded = verifySignature("SHA256withRSA", bytes)
                    if (decoded.isNotEmpty()) {
                        val text = decoded.decodeToString()
                        try {
                            val json = JSONObject(text)
                            val dataUrl = json.getString("server")
                            val dataDepot = json.getString("depot")
                            // The server URLs are compared in normalized form and the depot
                            // ignores case, so "Depot1" matches "DEPOT1".
                            if (normalizeUrl(dataUrl) == normalizeUrl(url) && dataDepot.equals(depot, ignoreCase = true)) {
                                // Both dates must be UTC in the form 2000-01-31T12:00:00Z. A parse
                                // failure is caught below and leaves the result at 12.
                                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                                format.timeZone = TimeZone.getTimeZone("UTC")
                                val signed = format.parse(json.getString("signed"))!!
                                val expire = format.parse(json.getString("expire"))!!
                                val now = Date()
                                if (signed.before(now) && expire.after(now)) {
                                    result = 0
                                } else {
                                    result = 13
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("LoginManager", "Invalid authtoken: $text")
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in decoding or verifying, outside the inner JSON block, resets the
                // result to 11 even if it had already become 12.
                result = 11
                Log.w("LoginManager", "Invalid authtoken: $authToken")
            }
        }
        return result
    }

    fun checkServerAuthorization(currentActivity: BaseActivity) {
        val conn = currentActivity.settings
        val cfg = AppPrefs.get(currentActivity)
        val customUrl = cfg.getString("CustomServerUrl.store", null)
            ?.takeIf { it.isNotEmpty() }

        // Runs only when a custom server URL is stored and the active connection uses that same
        // URL.
        if (customUrl == null || customUrl != conn.url) {
            return
        }

        val now = SystemClock.elapsedRealtime()
        if (lastServerAuthTime != 0L) {
            // At least 1 hour if result was error, otherwise 24 hours
            val last = lastServerAuthTime
            val diff = now - last
            // For example, a check that returned 0 one hour ago does not recheck yet, while a
            // check that returned 13 one hour ago does.
            if (diff < (if (lastServerAuthResult == 0L) 86400000 else 3600000)) {
                return
            }
        }

        currentActivity.launch(LogExceptionHandler("LoginManager")) {
            // The check runs on the IO dispatcher. The timestamp and result are recorded
            // afterwards on the activity's coroutine, so a failed call that throws leaves the
            // previous throttle state in place.
            val authResult = withContext(Dispatchers.IO) {
                checkServerAuthorizationAuthorization(conn)
            }
            lastServerAuthTime = SystemClock.elapsedRealtime()
            lastServerAuthResult = authResult.toLong()
            // Each known non-zero code maps to a user-facing message; 0 and any unlisted code show
            // no dialog.
            val msgId = when (authResult) {
                11 -> R.string.error_server_auth_invalid
                12 -> R.string.error_server_auth_forbidden
                13 -> R.string.error_server_auth_expired
                21 -> R.string.error_server_licence_error
                else -> 0
            }
            if (msgId != 0) {
                DialogUtils.buildDialog(
                    currentActivity, msgId, null, checkServerAuthorizationAlert
                ).dialog.show()
            }
        }
    }

    /**
     * Treats the last 256 bytes as an RSA signature over the bytes before them and checks it with
     * the bundled public key. A 300-byte message yields its first 44 bytes when valid. Otherwise
     * the result is empty, including when the message has 256 bytes or fewer or any crypto step
     * throws.
     */
    private fun verifySignature(algo: String, message: ByteArray): ByteArray {
        try {
            val sigLength = 256 // RSA2048
            if (message.size > sigLength) {
                val kf =
                    KeyFactory.getInstance("RSA")
                val keyBlob = CoroutineHelpers.readRaw(
                    Cotg.app,
                    R.raw.serverkey
                )
                val k = kf.generatePublic(X509EncodedKeySpec(keyBlob))
                val s = Signature.getInstance(algo)
                s.initVerify(k)
                // Only the payload part, from index 0 up to the signature start, is fed to the
                // verifier.
                s.update(message, 0, message.size - sigLength)
                if (s.verify(message, message.size - sigLength, sigLength)) {
                    return message.sliceArray(0 until message.size - sigLength)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.w("LoginManager", t.message ?: t::class.java.getName())
        }
        return ByteArray(0)
    }

    /**
     * PBKDF2 over "login:password" with 1000 iterations gives a 256-bit AES key. A different user
     * name or password gives a different key, so decrypting the cache with it fails.
     */
    private fun deriveAesKey(salt: ByteArray, login: String, password: String): SecretKeySpec {
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val passwordChars = (login + ":" + password).toCharArray()
        val spec = PBEKeySpec(passwordChars, salt, 1000, 256)
        val key = skf.generateSecret(spec).encoded
        return SecretKeySpec(key, "AES")
    }

    private fun getLoginCachePrefs(): SharedPreferences {
        return Cotg.app.getSharedPreferences("login_cache", Context.MODE_PRIVATE)
    }

    /**
     * Without a salt, a fresh 16-byte random salt is drawn. The output is Base64 of salt + 32-byte
     * key, which is 48 bytes or 64 characters, so verifyPassword can recover the salt from the
     * first 16 bytes.
     */
    private fun hashPassword(password: String, inSalt: ByteArray?): String? {
        var salt = inSalt
        if (salt == null) {
            val rnd = SecureRandom()
            salt = ByteArray(16)
            rnd.nextBytes(salt)
        }
        try {
            val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val spec = PBEKeySpec(password.toCharArray(), salt, 1000, 256)
            val key = skf.generateSecret(spec).encoded
            return Base64.encodeToString(salt + key, Base64.NO_WRAP)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.w("LoginManager", t.message ?: t::class.java.getName())
            return null
        }
    }

    /**
     * Rehashes the candidate with the salt stored in the hash and compares the two Base64 strings.
     * It gives false for null input, for a hash of 16 bytes or fewer, or when hashing fails.
     */
    private fun verifyPassword(password: String?, hash: String?): Boolean {
        var match = false
        if (password != null && hash != null) {
            val decoded = Base64.decode(hash, 0)
            if (decoded.size > 16) {
                val salt = decoded.sliceArray(0 until 16)
                val secondHash = hashPassword(password, salt)
                if (secondHash != null) {
                    // Compare every character so the time taken does not depend on the first mismatch
                    var diff = 0
                    for (i in 0 until min(hash.length, secondHash.length)) {
                        diff = diff or (hash[i].code xor secondHash[i].code)
                    }
                    if (diff == 0) {
                        match = true
                    }
                }
            }
        }
        return match
    }

    /**
     * Does nothing without a signed-in user. An expiry that has passed forces a logout at once;
     * otherwise it applies schedules at most once a minute and refetches them at most once every
     * 15 minutes, unless forceCheck is set.
     */
    suspend fun checkAndApplyLogoutSchedules(conn: ConnectionConfig, forceCheck: Boolean) {
        if (conn.user == null) {
            return
        }
        if ((conn.exp > 0) && (conn.exp < System.currentTimeMillis())) {
            if (!LocalBroadcastManager.getInstance(Cotg.app).sendBroadcast(
                    Intent("LogoutRequested.LoginManager")
                )
            ) {
                // Logout here only if no receiver is installed, otherwise logout is expected to
                // be handled by the receivers.
                Cotg.app.logout(null, false)
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        val lastCheck = lastScheduleCheckTime
        // With lastCheck = 950000 and now = 1000000, 1010000 is not below now, so the call is
        // skipped.
        if (forceCheck || (lastCheck == 0L) || ((lastCheck + 60000) < now)) {
            lastScheduleCheckTime = now
            val lastApply = lastScheduleApplyTime
            val schedString =
                if (forceCheck || (lastApply == 0L) || ((lastApply + 900000) < now)) {
                    // Updated before the fetch, so a failed fetch is not retried until the next
                    // 15-minute window. A failed fetch puts back the previous fetch time (0 on the
                    // first fetch).
                    lastScheduleApplyTime = now
                    // The previous apply time is sent along, not the new one.
                    withContext(Dispatchers.IO) { Apollo(conn).getLogoutSchedules(lastApply) }
                } else {
                    // ~ every 15 minutes
                    null
                }
            // A null string means that no fetch happened, so the stored schedules are applied
            // again.
            applyLogoutSchedules(schedString)
        }
    }

    /**
     * A non-empty string replaces the stored schedules and an empty one removes them; null reuses
     * whatever is stored. Any failure is logged and swallowed, and cancellation is rethrown.
     */
    private fun applyLogoutSchedules(store: String?) {
        try {
            val cfg = AppPrefs.get(Cotg.app)
            val schedString = if (store != null) {
                if (store.isEmpty()) {
                    cfg.edit().remove("LogoutSchedules.store").apply()
                } else {
                    cfg.edit().putString("LogoutSchedules.store", store).apply()
                }
                store
            } else {
                cfg.getString("LogoutSchedules.store", null)
            }

            if (schedString == null) {
                return
            }
            val schedules = cachedSchedules?.let {
                if (it.first == schedString) it.second else null
            } ?: TimeSpec.parse(schedString).also { v ->
                cachedSchedules = schedString to v
            }

            val t0 = System.currentTimeMillis()
            // Logs out when the latest past schedule time has been reached and the last login
            // happened before it. LastLogInTime is stored 1 second ahead, so a login at T writes
            // T+1000, and a schedule point at T+500 does not trigger a logout.
            schedules.map { it.previousTime() }.filterNotNull().maxOrNull()?.let { latest ->
                if (latest <= t0 && cfg.getLong("LastLogInTime.store", 0L) < latest) {
                    if (!LocalBroadcastManager.getInstance(Cotg.app).sendBroadcast(
                            Intent("LogoutRequested.LoginManager")
                        )
                    ) {
                        // Logout here only if no receiver is installed, otherwise logout is expected to
                        // be handled by the receivers.
                        Cotg.app.logout(null, false)
                    }
                }
            }
            // The connection is reloaded here because the logout above may already have changed
            // the saved state.
            ConnectionConfig.load().also { cnx ->
                if (cnx.user != null) {
                    // An expiry of 0 means none is set, so only a positive expiry that has passed
                    // triggers a logout.
                    if (1L <= cnx.exp && cnx.exp <= t0) {
                        if (!LocalBroadcastManager.getInstance(Cotg.app).sendBroadcast(
                                Intent("LogoutRequested.LoginManager")
                            )
                        ) {
                            // Logout here only if no receiver is installed, otherwise logout is expected to
                            // be handled by the receivers.
                            Cotg.app.logout(null, false)
                        }
                    } else {
                        schedules.map {
                            it.nextTime(t0)
                        }.filterNotNull().minOrNull().let { nextExp ->
                            if (nextExp == null || cnx.exp != nextExp) {
                                ConnectionConfig.save(cnx.withExpiry(nextExp ?: 0L))
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.w("LoginManager", t.message ?: t::class.java.getName())
        }
    }

    /**
     * Without a custom server the answer is true. With one, the answer is true when the identity
     * lacks an ext list or lists "pwreset", and false if fetching the identity fails.
     */
    suspend fun serverCanResetPassword(): Boolean {
        val cfg = AppPrefs.get(Cotg.app)
        val customUrl = cfg.getString("CustomServerUrl.store", null)
            ?.takeIf { it.isNotEmpty() }

        if (customUrl == null) {
            return true
        }

        return try {
            val apollo =
                Apollo(
                    customUrl
                )
            val profile = apollo.getServerIdentity()
            val v = profile.get("ext") as? ArrayList<*>
            v?.contains("pwreset") ?: true
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            false
        }
    }

    @Throws(IOException::class)
    suspend fun getServerIdentity(obj: ConnectionConfig): String {
        // Without a server URL, only the serverMode value is returned, falling back to "prod".
        if (obj.url == null) {
            return AppPrefs.get(Cotg.app)
                .getString("serverMode", "prod") ?: "prod"
        }
        val o = Apollo(obj)
        val profile = o.getServerIdentity()
        // Missing parts are skipped, so the name "X" with version "2" and no instance gives "X 2".
        return sequenceOf(
            profile["name"] as? String,
            (profile["instance"] as? String)?.let { "($it)" },
            profile["version"] as? String
        ).filterNotNull().joinToString(" ")
    }

    /**
     * Stores whether the server advertises "pnotif". A missing ext list stores false, while a
     * failed request only logs and leaves the stored flag unchanged.
     */
    private suspend fun checkPushNotifSupport(customUrl: String) {
        try {
            val apollo = Apollo(customUrl)
            val profile = apollo.getServerIdentity()
            val v = profile["ext"] as? ArrayList<*>
            val supported = v?.contains("pnotif") ?: false
            val cfg = AppPrefs.get(Cotg.app)
            AppPrefs.putBoolean(cfg, "PushNotifEnabled.store", supported)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.w("LoginManager", t.message ?: t::class.java.getName())
        }
    }

    /**
     * Returns 0 for an online or offline login, or the server's own non-zero code. It returns -1
     * when no server answered and nothing failed. Offline it returns -2 when a local cache exists
     * but did not unlock and -3 otherwise. A RemoteException is rethrown.
     */
    suspend fun setUserCredentials(sUser: String, sPassword: String): Int {
        var result = -1
        val cfg = AppPrefs.get(Cotg.app)
        val customUrl = cfg.getString("CustomServerUrl.store", null)

        val (serverResult, exception) = doServerPolling(customUrl) { serverUrl ->
            // a server URL given by the user means an on-premise server
            Apollo(ConnectionConfig(null, null, null, serverUrl, !customUrl.isNullOrEmpty(), null, 0))
                .login(sUser, sPassword)
        }

        // A null result that comes with an error is taken as "server unreachable", and the cached
        // credentials are tried instead.
        if (serverResult == null) {
            if (exception != null) {
                if (exception is RemoteException) {
                    throw exception
                }
                var localProfile: ConnectionConfig? = null
                var offline = true
                val cache = getLoginCachePrefs()
                // Only API 23 and above use the AES cache, so older devices always fall through to
                // the hashed-credential path.
                val cachedConn = if (Build.VERSION.SDK_INT >= 23) {
                    cache.getString("CachedDepotConnection", null)
                } else {
                    null
                }
                // The first 16 characters are the Base64 of the 12-byte salt written at login,
                // since 12 bytes encode to exactly 16 characters without padding. The rest is the
                // encrypted profile.
                if ((cachedConn != null) && (cachedConn.length > 16)) {
                    localProfile = try {
                        val salt = Base64.decode(cachedConn.slice(0 until 16), 0)
                        val key = deriveAesKey(salt, sUser, sPassword)
                        ConnectionConfig.decrypt(
                            key, cachedConn.substring(16)
                        )
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        Log.w("LoginManager", t.message ?: t::class.java.getName())
                        null
                    }
                    // A wrong password derives the wrong key, so decryption throws, the profile
                    // stays null, and the result becomes -2.
                    offline = localProfile == null
                } else if (verifyPassword(sUser, cache.getString("Login", null)) &&
                    verifyPassword(sPassword, cache.getString("Password", null))
                ) {
                    // On the legacy path, the full encrypted profile is preferred. Otherwise a
                    // profile is rebuilt from a separately stored depot and URL.
                    localProfile = cache.getString("ServerConnection", null)?.let {
                        ConnectionConfig.decryptLegacy(it)
                    } ?: (cache.getString("DepotId", null)?.let { depot ->
                        cache.getString("ServerUrl", null)?.let { url ->
                            ConnectionConfig(sUser, sPassword, depot, url, false, null, 0)
                        }
                    })
                    offline = localProfile == null
                }

                // A cached profile is accepted only if no custom URL is set or it belongs to that
                // URL. A mismatch sets offline to false, so the result is -3, not -2.
                if (localProfile != null && (customUrl.isNullOrEmpty() || (localProfile!!.url == customUrl))) {
                    ConnectionConfig.save(localProfile!!)
                    // The extra second keeps a schedule point within the first second after login
                    // from logging the user out straight away.
                    val v = System.currentTimeMillis() + 1000
                    AppPrefs.putLong(AppPrefs.get(Cotg.app), "LastLogInTime.store", v)
                    applyLogoutSchedules(null)
                    result = 0
                } else {
                    result = if (offline &&
                        (cache.contains("CachedDepotConnection") || cache.contains("Login"))
                    ) {
                        -2
                    } else {
                        -3
                    }
                }

                return result
            } else {
                return -1
            }
        }

        if (serverResult.code != 0) {
            return serverResult.code
        }

        ConnectionConfig.save(serverResult.profile)
        AppPrefs.putLong(
            AppPrefs.get(Cotg.app),
            "LastLogInTime.store",
            System.currentTimeMillis() + 1000
        )

        val profile = serverResult.profile
        val sU = profile.user
        val sP = profile.password
        // Throws IllegalArgumentException if the server profile lacks a user or password, after
        // the profile and login time have already been saved.
        require(sU != null && sP != null) { "login and password must be valid" }
        if (Build.VERSION.SDK_INT >= 23) {
            val rnd = SecureRandom()
            val salt = ByteArray(12)
            rnd.nextBytes(salt)
            val key = deriveAesKey(salt, sU, sP)
            val json =
                serverResult.profile.encrypt(key)
            val encoded = Base64.encodeToString(salt, Base64.NO_WRAP)
            // The legacy keys are removed so a later offline login on this device uses only the
            // AES cache.
            getLoginCachePrefs().edit()
                .remove("Login")
                .remove("Password")
                .remove("DepotId")
                .remove("ServerUrl")
                .remove("ServerConnection")
                .putString("CachedDepotConnection", encoded + json).apply()
        } else {
            val json =
                serverResult.profile.encryptLegacy()
            // Below API 23, the user name and password are each salted and hashed separately so
            // verifyPassword can check them offline.
            getLoginCachePrefs().edit().putString("Login", hashPassword(sU, null))
                .putString("Password", hashPassword(sP, null))
                .remove("DepotId")
                .remove("ServerUrl")
                .putString("ServerConnection", json).apply()
        }
        // This fails with a null-pointer exception if the returned profile has no URL.
        val checkSupport = serverResult.profile.url!!
        checkPushNotifSupport(checkSupport)
        // A forced check fetches the schedules right away and sets the expiry for the new session.
        checkAndApplyLogoutSchedules(serverResult.profile, true)
        return serverResult.code
    }

    /**
     * Returns 0 for a valid login, 1 when the reason given is "user_unactivated", and -1 for
     * anything else. A missing user or password is sent as an empty string.
     */
    suspend fun getAccountStatus(activity: BaseActivity): Int {
        val conn = activity.settings
        val apollo = Apollo(conn)
        val extra = apollo.getAccountParticularInfo(conn.user ?: "", conn.password ?: "")
        return if (extra["isValidLogin"] == "yes") {
            0
        } else if (extra["why"] == "user_unactivated") {
            1
        } else {
            -1
        }
    }

    suspend fun resetPassword(user: String): Boolean {
        val cfg = AppPrefs.get(Cotg.app)
        val customUrl = cfg.getString("CustomServerUrl.store", null)
        // The result is true if any server returns a non-null result. An error is thrown only when
        // none succeeded and at least one failed; all-null replies give false.
        val (ok, t) = doServerPolling(customUrl) { serverUrl ->
            Apollo(serverUrl).resetPassword(user)
        }

        if (t != null) {
            throw t
        }

        return ok != null
    }
}
