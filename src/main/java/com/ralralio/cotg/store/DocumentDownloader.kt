package com.ralralio.cotg.store

import android.util.Base64
import androidx.core.app.NotificationCompat
import app.cache.CacheHeaders
import app.cache.DownloadResult
import app.util.ConnectionConfig
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.repository.BookItem
import com.ralralio.utility.http.HttpClient
import com.ralralio.utility.http.ensureSuccess
import java.io.File
import java.net.URI
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.coroutineScope

/**
 * Downloads documents and their auxiliary resources from the depot, with the request headers
 * and the URL signature that the depot checks.
 */
object DocumentDownloader {

	suspend fun download(
		notificationId: Int, notifBuilder: NotificationCompat.Builder, item: BookItem,
		profile: ConnectionConfig, progress: (String, Int) -> Boolean
	): DownloadResult? = coroutineScope {
		downloadBlock(item, profile, notifBuilder, progress, notificationId)
	}

	/**
	 * Splits the credentials out of a URL: the URL without them, and the "user:password" part
	 * (empty when the URL has none).
	 */
	fun splitUserInfo(url: String): Pair<String, String> {
		val uri = URI(url)
		val userInfo = uri.userInfo ?: return Pair(url, "")
		val base = uri.scheme + "://" + uri.host + (if (uri.port != -1) ":${uri.port}" else "") + (uri.rawPath ?: "") +
			(uri.rawQuery?.let { "?$it" } ?: "") + (uri.rawFragment?.let { "#$it" } ?: "")
		return Pair(base, userInfo)
	}

	/** Credentials of the URL go as basic authorization, then the caller signs the request. */
	fun setupRequest(
		urlbase: String, userInfo: String, addHeader: (String, String) -> Unit,
		authenticator: (addHeader: (String, String) -> Unit, url: String) -> Unit
	) {
		if (userInfo.isNotEmpty()) {
			val token = Base64.encodeToString(userInfo.toByteArray(), Base64.NO_WRAP)
			addHeader("Authorization", "Basic $token")
		}
		authenticator(addHeader, urlbase)
	}

	/** The key the server hands with a download to sign its URLs; null when it sends none. */
	fun getAuthenticationKey(downloadInfo: Map<String, Any?>): ByteArray? =
		when (val key = downloadInfo["authKey"]) {
			is ByteArray -> key
			is String -> Base64.decode(key, Base64.DEFAULT)
			else -> null
		}

	/** Stand-in: "nonce:HMAC-SHA256(nonce + url)" in hexadecimal, as the real auth-code format is unknown; null when the key is unusable. */
	fun signUrl(key: ByteArray, url: String, rnd: SecureRandom): String? {
		if (key.isEmpty()) return null
		val nonce = ByteArray(16).also { rnd.nextBytes(it) }.toHex()
		val mac = Mac.getInstance("HmacSHA256")
		mac.init(SecretKeySpec(key, "HmacSHA256"))
		return nonce + ":" + mac.doFinal((nonce + url).toByteArray()).toHex()
	}

	suspend fun fetchResource(url: String, downloadInfo: Map<String, Any?>, profile: ConnectionConfig): File? =
		fetchCachedFile(url) { u, entityTag, lastModified, cacheHeaders ->
			fetchResourceBlock(u, lastModified, entityTag, cacheHeaders, profile, downloadInfo)
		}

	/** Fetches one resource; null when the server answers that the cached copy is still good. */
	suspend fun downloadAuxResource(
		url: String, lastModified: String?, entityTag: String?, cacheHeaders: CacheHeaders,
		authenticator: (addHeader: (String, String) -> Unit, url: String) -> Unit
	): File? {
		val request = AuxHeaders(splitUserInfo(url), authenticator, lastModified, entityTag)
		return HttpClient.create(Cotg.instance).getAsFile(request.url.first, ".res", null, null, request).use {
			if (it.statusCode == 304) {
				it.awaitBody()?.delete()
				// A 304 carries the validators and lifetime of the copy kept.
				cacheHeaders.parseCacheHeaders(it)
				null
			} else {
				// A failed fetch must not leave its temp file behind
				if (it.statusCode !in 200..299) it.awaitBody()?.delete()
				it.ensureSuccess()
				cacheHeaders.parseCacheHeaders(it)
				it.awaitBody()
			}
		}
	}

	private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
