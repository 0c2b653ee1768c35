/*
 * Downloads an auxiliary resource with its cache validators and headers, using an authenticator
 * that signs the request URL for the profile's depot.
 */
package com.ralralio.cotg.store

import app.cache.CacheHeaders
import app.util.ConnectionConfig
import java.io.File
import java.security.SecureRandom

internal suspend fun fetchResourceBlock(
	url: String, lastModified: String?, entityTag: String?,
	cacheHeaders: CacheHeaders, profile: ConnectionConfig,
	downloadInfo: Map<String,Any?>,
): File? {
	return DocumentDownloader.downloadAuxResource(url, lastModified, entityTag,
		cacheHeaders) { addHeader, url ->
		val depot = profile.depot
		// Both depot headers are added together, only when a depot is set and the key and
		// signature are non-null.
		if (!depot.isNullOrEmpty()) {
			val key = DocumentDownloader.getAuthenticationKey(downloadInfo)
			if (key != null) {
				val authcode = DocumentDownloader.signUrl(key, url, SecureRandom())
				if (authcode != null) {
					addHeader("X-Ralralio-Depot", depot)
					addHeader("X-Ralralio-AuthCode", authcode)
				}
			}
		}
	}
}
