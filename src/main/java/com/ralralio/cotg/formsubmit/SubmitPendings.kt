package com.ralralio.cotg.formsubmit

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.supervisorScope
import com.ralralio.cotg.storage.PendingForm

/**
 * Submits all pending rows concurrently under a supervisor scope, so one row failing does not
 * cancel the others, then combines the results.
 */
suspend fun submitPendings(
    pendingSubmits: List<PendingForm>,
    context: Context,
    user: String,
    database: SQLiteDatabase
): Boolean {
    // True only if every row was submitted; a thrown error counts as a failure
    return supervisorScope {
        // Every deferred is awaited even after a false result, so all submissions finish;
        // cancellation is rethrown, and an empty list gives true.
        pendingSubmits.map { row ->
            async { FormSubmitter.submitRow(context, user, database, row) }
        }.map { d -> try { d.await() } catch (e: CancellationException) { throw e } catch (e: Throwable) { false } }.contains(false).not()
    }
}
