package com.ralralio.cotg.store

import android.content.Context
import android.util.Log
import android.util.SparseArray
import app.util.ConnectionConfig
import app.util.MutableInt
import com.ralralio.cotg.Cotg
import com.ralralio.cotg.library.LibraryService
import com.ralralio.cotg.logging.LogSource
import com.ralralio.cotg.remote.Apollo
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import com.ralralio.cotg.repository.RepoSync
import app.common.exceptionReporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import app.util.AppPrefs

object PendingDownloadHelper {

    data class CheckPendingResult(
        val total: Int,           // How many were pending
        val installedCount: Int,  // How many were installed
        val errors: List<Throwable>  // Errors met
    )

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
                    BookItem(cursor, MutableInt()).run {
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
            exceptionReporter?.invoke(err)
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

    /**
     * Fetches the pending downloads for the given connection.
     * None: an empty result. One: installs it. Several: installs them in a coroutineScope.
     * `userInitiated` picks the log source (user action or server push),
     * and its negation is passed on to the install.
     * The errors met are returned in [CheckPendingResult.errors].
     */
    suspend fun checkAndInstallPendingDownloads(
        cotg: Cotg,
        connection: ConnectionConfig,
        userInitiated: Boolean
    ): CheckPendingResult {
        // Without a user nothing is fetched; the result reports zero pending with one error.
        if (connection.user == null) return CheckPendingResult(0, 0, listOf(IllegalArgumentException("User not connected")))

        val pending = try {
            // The fetch runs on the IO dispatcher; any failure there is returned as the only error, not
            // thrown.
            withContext(Dispatchers.IO) { getPendingDownloadList(connection) }
        } catch (e: Throwable) {
            return CheckPendingResult(0, 0, listOf(e))
        }

        if (pending.isEmpty()) {
            return CheckPendingResult(0, 0, emptyList())
        }

        // A single one: install it.
        if (pending.size == 1) {
            try {
                val book = pending[0]
                // The log source follows userInitiated, while the sixth argument gets its negation, so a
                // server push passes true. A null result (cancelled, or installed meanwhile) is not an install.
                val installed = LibraryService.downloadAndInstallBook(
                    cotg,
                    if (userInitiated) LogSource.USER_ACTION else LogSource.SERVER_PUSH,
                    book,
                    connection,
                    true,
                    !userInitiated,
                    true
                )
                return CheckPendingResult(1, if (installed != null) 1 else 0, emptyList())
            } catch (e: Throwable) {
                Log.w("PendingDownload", e.message ?: e.javaClass.name)
                // A failed install still counts one pending and zero installed; the error is logged and
                // returned, not rethrown.
                return CheckPendingResult(1, 0, listOf(e))
            }
        }

        // Several: install the batch in a coroutineScope.
        return coroutineScope {
            installPendingBatch(pending, pending.size, cotg, userInitiated, connection)
        }
    }

    private suspend fun installPendingBatch(
        pending: List<BookItem>,
        checked: Int,
        context: Context,
        isUserAction: Boolean,
        profile: ConnectionConfig
    ): CheckPendingResult {
        // checked counts every pending item, including ones whose install fails. A supervisor
        // scope keeps one failed install from cancelling the others, so its error is collected.
        return supervisorScope {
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
                }
            }

            val installItems = ArrayList<BookItem>(checked)
            val errors = ArrayList<Throwable>()
            // Awaiting in list order keeps installItems newest first. A null result (cancelled, or
            // installed meanwhile) is not counted as installed.
            jobs.forEach { job ->
                try {
                    job.await()?.let { installItems.add(it) }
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
