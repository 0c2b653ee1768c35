package com.ralralio.cotg.store

import android.content.Context
import android.util.Log
import android.util.SparseArray
import app.util.ConnectionConfig
import app.util.CursorReader
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import helpers.errorListener
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import app.util.AppPrefs

object PendingDownloadHelper {

    data class CheckPendingResult(val checked: Int, val installed: Int, val errors: List<Throwable>)

    suspend fun getPendingDownloadList(profile: ConnectionConfig): List<BookItem> = withContext(Dispatchers.IO) {
        val apollo = Apollo(profile)
        val serverBundleIds = apollo.getPendingDownloads()
        /**
         * Only recorded once the server call has returned without throwing.
         */
        AppPrefs.putLong(AppPrefs.get(Cotg.instance), "LastDownloadCheck.Download", System.currentTimeMillis())

        val missingFromDatabase = ArrayList<String>()
        val networkUser = profile.user
        val localItems = ArrayList<BookItem>()
        val dbBundleIds = HashSet<String>()
        val allSources = true
        try {
            val sql = ContentHelper.buildSourceQuery(networkUser, false, allSources)
            // One "?" per server id with the trailing comma dropped, so 3 ids give "BundleID IN
            // (?,?,?)", matching whereArgs one to one.
            val where = "BundleID IN (${"?,".repeat(serverBundleIds.size).dropLast(1)})"
            val whereArgs = serverBundleIds.toTypedArray()
            val db = ContentHelper.DatabaseHelper.readableDatabase
            db.query(sql, BookItem.columnNames, where, whereArgs, null, null, null)?.use { cursor ->
                localItems.ensureCapacity(cursor.count)
                while (cursor.moveToNext()) {
                    BookItem(cursor, CursorReader()).run {
                        localItems.add(this)
                        dbBundleIds.add(bundleId)
                    }
                }
            }
        } catch (err: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Any other failure is only
            // logged, and every id not read from the database is then fetched remotely below.
            throw err
        } catch (err: Throwable) {
            errorListener?.invoke(err)
            Log.w("ContentHelper", err.message ?: err.javaClass.name)
        }

        missingFromDatabase.clear()
        serverBundleIds.forEach { bundleId ->
            if (!dbBundleIds.contains(bundleId)) missingFromDatabase.add(bundleId)
        }

        /**
         * Holds the database rows first, then remote info for ids not found locally.
         */
        val itemsNotInDatabase = ArrayList(localItems)
        if (missingFromDatabase.isNotEmpty()) {
            itemsNotInDatabase.addAll(RepoSync.fetchRemoteInfo(apollo, missingFromDatabase))
        }

        // Group by publish time in seconds (SparseArray keeps keys ascending), then reverse so the newest come first
        if (itemsNotInDatabase.size > 1) {
            val tmp = SparseArray<MutableList<BookItem>>(itemsNotInDatabase.size)
            for (item in itemsNotInDatabase) {
                // Items with no publish time get key 0, so they sort oldest and end up last after
                // the reverse.
                val key = item.published?.time?.run { (this / 1000).toInt() } ?: 0
                val group = tmp.get(key)
                if (group != null) {
                    group.add(item)
                    continue
                }
                tmp.put(key, mutableListOf(item))
            }
            itemsNotInDatabase.clear()
            (0 until tmp.size()).forEach {
                itemsNotInDatabase.addAll(tmp.valueAt(it))
            }
        }
        /**
         * Items sharing the same second also come out in reversed order. With a single item this
         * has no effect.
         */
        itemsNotInDatabase.reverse()
        itemsNotInDatabase
    }

    internal suspend fun checkAndInstallPendingDownloads(
        context: Context,
        profile: ConnectionConfig,
        isUserAction: Boolean = false
    ): CheckPendingResult {
        val pending = getPendingDownloadList(profile)
        // Counts every pending item, including ones whose install fails.
        val checked = pending.size
        return coroutineScope {
            val jobs = pending.map { item ->
                async {
                    val source = if (isUserAction) LogSource.USER_ACTION else LogSource.SERVER_PUSH
                    LibraryService.downloadAndInstallBook(
                        context,
                        source,
                        item,
                        profile,
                        true,
                        !isUserAction,
                        true,
                    )
                    item
                }
            }

            val installItems = ArrayList<BookItem>(checked)
            val errors = ArrayList<Throwable>()
            // Awaiting in list order keeps installItems newest first.
            jobs.forEach { job ->
                try {
                    installItems.add(job.await())
                } catch (err: Throwable) {
                    val msg = err.message ?: err.javaClass.name
                    Log.w("PendingDownload", msg)
                    errors.add(err)
                }
            }

            // Sent once for all successful installs, even when that list is empty.
            LibraryService.broadcastBooksInstalled(context, installItems)
            CheckPendingResult(checked, installItems.size, errors)
        }
    }
}
