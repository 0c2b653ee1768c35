package com.ralralio.cotg.store

// Sets up the request of an auxiliary resource, with cache validators when known
internal class AuxHeaders(
	val url: Pair<String,String>,
	val authenticator: (addHeader: (String, String) -> Unit, url: String) -> Unit,
	val lastModified: String?,
	val entityTag: String?
) : Function1<(String, String) -> Unit, Unit> {
	/**
	 * Request and authentication headers come first; an empty or null validator adds no
	 * conditional header.
	 */
	override fun invoke(addHeader: (String, String) -> Unit): Unit {
		DocumentDownloader.setupRequest(url.first, url.second, addHeader, authenticator)
		if (!lastModified.isNullOrEmpty()) {
			addHeader("If-Modified-Since", lastModified)
		}
		if (!entityTag.isNullOrEmpty()) {
			addHeader("If-None-Match", entityTag)
		}
	}
}
