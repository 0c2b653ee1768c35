package com.ralralio.cotg.repository

import com.ralralio.cotg.remote.Apollo
import java.util.Date

/**
 * Brings the depot's catalog into the local repository.
 */
object RepoSync {

	/**
	 * Fetches the server's information on the given bundles; the items are not stored (rowId 0).
	 */
	suspend fun fetchRemoteInfo(apollo: Apollo, bundleIds: List<String>): List<BookItem> =
		apollo.getBookItems(bundleIds).map { info ->
			BookItemDetails(BookItemDetails.BookItemDetailsDraft().also { applyBundleInfo(it, info, null) })
		}

	/**
	 * Copies the server's bundle information onto [draft]; [synced], when given, stamps the time
	 * of the catalog sync. Keys the server leaves out keep the draft's values.
	 */
	fun applyBundleInfo(draft: BookItemDetails.BookItemDetailsDraft, info: Map<String, Any>, synced: Date?) {
		(info["bundleId"] as? String)?.let { draft.bundleId = it }
		(info["title"] as? String)?.let { draft.title = it }
		(info["author"] as? String)?.let { draft.author = it }
		(info["description"] as? String)?.let { draft.description = it }
		(info["coverurl"] as? String)?.let { draft.coverUrl = it }
		when ((info["format"] as? String)?.lowercase()) {
			"pdf" -> draft.format = 1
			"html" -> draft.format = 3
		}
		(info["doctype"] as? Number)?.let { draft.docType = it.toInt() }
		(info["pagecount"] as? Number)?.let { draft.pageCount = it.toInt() }
		(info["lastChange"] as? Date ?: info["published"] as? Date)?.let { draft.published = it }
		(info["expiration"] as? Date)?.let { draft.repoExpire = it }
		(info["lifetime"] as? Number)?.let { draft.lifespan = it.toLong() }
		(info["childlifetime"] as? Number)?.let { draft.childLifespan = it.toLong() }
		// Categories are stored as ";path;path".
		when (val categories = info["categories"] ?: info["category"]) {
			is String -> draft.categories = ";$categories"
			is List<*> -> draft.categories = categories.joinToString("") { ";$it" }
		}
		if (synced != null) draft.synced = synced
	}
}
