/*
 * Starts one async fetch per scanned URL inside a coroutineScope, so any failure, rewrapped as
 * FileNotFoundException naming the URL, cancels the others and propagates.
 */
package com.ralralio.cotg.store

import app.cache.PrefetchScanner
import app.util.ConnectionConfig
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Fetches all resources found by the scanner in parallel, keyed by their URL
internal suspend fun fetchExtResources(scanner: PrefetchScanner,
	downloadInfo: Map<String,Any?>, profile: ConnectionConfig
): Map<String, File> {
	return coroutineScope {
		val results = scanner.urls.toList().map { url ->
			async {
				try {
					Pair(url, DocumentDownloader.fetchResource(url, downloadInfo, profile))
				} catch (ex: Throwable) {
					throw FileNotFoundException("Missing resource $url: ${ex.localizedMessage}")
				}
			}
		}.map { it.await() }.filter { (_, res) -> res != null }
		// Null results were filtered out above, so the assertion holds.
		results.associate { (key, value) -> key to value!! }
	}
}
