package com.ralralio.cotg.repository

import android.content.ContentValues
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.AppPrefs
import app.util.ConnectionConfig
import app.util.getUserLong
import app.util.putUserLong
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.logging.LogAction
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.logging.OperationLogs
import com.ralralio.cotg.remote.Apollo
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brings the depot's catalog into the local repository.
 */
object RepoSync {

	interface SyncCallback {
		fun onSyncStart()
		fun onSyncError(ex: Throwable, fromPullToRefresh: Boolean)
		fun onSyncComplete(dataChanged: Boolean)
	}

	/**
	 * Runs [syncRepository] for the signed-in profile in [scope], reporting through [cb] on the
	 * scope's thread. [forceFull] (a user's refresh) fetches the list even when the server reports
	 * no change, and is what the callback is told as fromPullToRefresh.
	 */
	fun syncRepositoryAsync(scope: CoroutineScope, forceFull: Boolean, cb: SyncCallback) {
		val profile = ConnectionConfig.load()
		scope.launch {
			cb.onSyncStart()
			val changed = try {
				syncRepository(profile, forceFull)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Throwable) {
				cb.onSyncError(e, forceFull)
				return@launch
			}
			cb.onSyncComplete(changed)
		}
	}

	/**
	 * Brings the server's catalog into BookItemV6 and Category. The list is fetched when its last
	 * change differs from the one seen by the previous sync of this user, or when [prompt] (a
	 * user's request) is set. Listed bundles are stamped Synced now; rows the server no longer
	 * lists lose their Synced stamp. [process], when given, is told whether the data changed.
	 * Returns whether the catalog was fetched again.
	 */
	suspend fun syncRepository(profile: ConnectionConfig, prompt: Boolean = false, process: ((Boolean) -> Unit)? = null): Boolean =
		withContext(Dispatchers.IO) {
			val apollo = Apollo(profile)
			val prefs = AppPrefs.get(Cotg.instance)
			val source = if (prompt) LogSource.USER_ACTION else LogSource.SCHEDULED
			val user = profile.user ?: ""
			try {
				val lastChange = apollo.getBookListLastChange()
				if (!prompt && lastChange == getUserLong(prefs, profile.user, LAST_CHANGE_KEY, 0L)) {
					process?.invoke(false)
					return@withContext false
				}
				val bundleIds = apollo.getBookList()
				val infos = if (bundleIds.isEmpty()) emptyList() else apollo.getBookItems(bundleIds)
				val categories = apollo.getEnhancedCategories()
				val synced = Date()
				val db = ContentHelper.DatabaseHelper.writableDatabase
				var categoriesChanged: Boolean
				db.beginTransaction()
				try {
					// Rows the server no longer lists stay unsynced; the listed ones are stamped below.
					db.update("BookItemV6", ContentValues().apply { putNull("Synced") }, "Synced IS NOT NULL", null)
					for (info in infos) {
						val bundleId = info["bundleId"] as? String ?: continue
						val rowId = db.query("BookItemV6", arrayOf("_id"), "BundleID = ?", arrayOf(bundleId), null, null, null)
							.use { if (it.moveToFirst()) it.getLong(0) else 0L }
						val draft = BookItemDetails.BookItemDetailsDraft()
						applyBundleInfo(draft, info, synced)
						val values = BookItemDetails(draft).toContentValues()
						// An existing row keeps its _id, so the install states that point at it stay.
						if (rowId != 0L) db.update("BookItemV6", values, "_id = ?", arrayOf(rowId.toString()))
						else db.insert("BookItemV6", null, values)
					}

					val old = db.query("Category", arrayOf("_id", "Path", "Name"), null, null, null, null, "_id")
						.use { c -> generateSequence { if (c.moveToNext()) Triple(c.getInt(0), c.getString(1), c.getString(2)) else null }.toList() }
					val new = categories.map { Triple((it["id"] as Number).toInt(), it["path"] as String, it["name"] as String) }
						.sortedBy { it.first }
					categoriesChanged = old != new
					if (categoriesChanged) {
						db.delete("Category", null, null)
						new.forEach { (id, path, name) ->
							db.insert("Category", null, ContentValues().apply { put("_id", id); put("Path", path); put("Name", name) })
						}
					}
					db.setTransactionSuccessful()
				} finally {
					db.endTransaction()
				}
				prefs.edit().putUserLong(profile.user, LAST_CHANGE_KEY, lastChange).apply()
				if (categoriesChanged) {
					LocalBroadcastManager.getInstance(Cotg.instance).sendBroadcast(Intent("CatChanged.RepoSync"))
				}
				OperationLogs.logSuccess(LogAction.LIST, source, infos.size.toString(), user, synced)
				process?.invoke(true)
				true
			} catch (e: CancellationException) {
				throw e
			} catch (e: Throwable) {
				OperationLogs.logError(LogAction.LIST, source, e.localizedMessage ?: e.javaClass.name, user, null, Date())
				throw e
			}
		}

	private const val LAST_CHANGE_KEY = "LastChange.RepoSync"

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
