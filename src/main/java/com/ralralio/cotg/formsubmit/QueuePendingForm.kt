/*
 * Queues a form submission in the PendingFormV4 outbox table for later sending. It first finds an
 * earlier row for the same bundle and owner and deletes that row's data file; errors there are
 * reported and logged but do not stop queuing. It then writes the form body to a new file in the
 * bundle directory, inserts an outbox row naming that file, and schedules the submit job. If
 * writing or inserting fails, the install state is set to status 4 with a comment and the error is
 * rethrown.
 */
package com.ralralio.cotg.formsubmit

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.ralralio.cotg.repository.BookItem
import com.ralralio.cotg.repository.ContentHelper
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import app.common.exceptionReporter

suspend fun queuePendingForm(
    bundleId: String,
    documentOwner: String,
    method: String,
    context: Context,
    enctype: String,
    data: String,
    title: String,
    action: String,
    expectedResult: Int
) {
    val dir = BookItem.BookItemUtils.bookDirectory(bundleId, documentOwner)
    val db = FormSubmitter.FormOutboxHelper.writableDatabase
    // Delete the data file of an earlier queued submission of this form
    try {
        val c = db.query("PendingFormV4",
            arrayOf<String>("DataFile", "Data"),
            "BundleID = ? AND Owner = ?",
            arrayOf(bundleId, documentOwner),
            null, null, null)

        c?.use {
            // Only the first matching row is examined.
            if (c.moveToFirst()) {
                val dataFileName = c.getString(0)
                if (dataFileName != null) {
                    File(dir, dataFileName).delete()
                } else {
                    // When DataFile is null, Data counts as a path only if it starts with "/"; its
                    // last segment is resolved in the bundle directory, so "/a/b/_nb_x" deletes
                    // dir/_nb_x.
                    val nbLocal = c.getString(1)?.takeIf { it.startsWith("/") }
                    if (nbLocal != null) {
                        File(dir, nbLocal.substringAfterLast(File.separatorChar)).delete()
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below does not swallow coroutine cancellation.
        throw e
    } catch (e: Throwable) {
        exceptionReporter?.invoke(e)
        Log.w("FormSubmitter", e.message ?: e.javaClass.name)
    }

    // Write form to file and update outbox
    try {
        // The dash-stripped UUID gives a 32-hex-character name after the "_nb_" prefix, so each
        // queued form gets a fresh file.
        val dataFileName = "_nb_" + UUID.randomUUID().toString().replace("-", "")
        val dataFile = File(dir, dataFileName)

        val methodLc = method.lowercase()
        // The value returned by writeFormToFile is stored in the Encryption column.
        val encryption = FormSubmitter.writeFormToFile(context, dataFile, methodLc, enctype, data)
        val v = ContentValues().apply {
            put("BundleID", bundleId)
            put("Owner", documentOwner)
            put("Title", title)
            put("Action", action)
            put("Method", methodLc)
            put("Encryption", encryption)
            put("DataFile", dataFileName)
            put("EResult", expectedResult)
            // Queued is in epoch seconds, and LastSubmit 0 records that no attempt has been made
            // yet.
            put("Queued", System.currentTimeMillis() / 1000)
            put("LastSubmit", 0L)
        }

        db.insert("PendingFormV4", null, v)
        FormSubmitService.scheduleJob(context)
    } catch (e: Throwable) {
        ContentHelper.setInstallState(
            bundleId = bundleId,
            owner = documentOwner,
            status = 4,
            outdated = false,
            statusComment = "Failed to process data",
            canDowngrade = true
        )
        throw e
    }
}
