/*
 * Maps rows of a submission query cursor to PendingForm objects. The constructor resolves each
 * column index by name once and throws if any column is absent. After that, readRecord can be
 * called for each row without repeated lookups. Timestamp columns hold epoch seconds and are
 * converted to Date.
 */
package storage

import android.database.Cursor
import com.ralralio.cotg.storage.PendingForm
import java.util.Date

class SubmissionRowMapper(cursor: Cursor) {

    private val idColumn = cursor.getColumnIndexOrThrow("_id")
    private val bundleIdColumn = cursor.getColumnIndexOrThrow("BundleID")
    private val ownerColumn = cursor.getColumnIndexOrThrow("Owner")
    private val titleColumn = cursor.getColumnIndexOrThrow("Title")
    private val actionColumn = cursor.getColumnIndexOrThrow("Action")
    private val methodColumn = cursor.getColumnIndexOrThrow("Method")
    private val encryptionColumn = cursor.getColumnIndexOrThrow("Encryption")
    private val dataFileColumn = cursor.getColumnIndexOrThrow("DataFile")
    private val dataColumn = cursor.getColumnIndexOrThrow("Data")
    private val eResultColumn = cursor.getColumnIndexOrThrow("EResult")
    private val queuedColumn = cursor.getColumnIndexOrThrow("Queued")
    private val lastSubmitColumn = cursor.getColumnIndexOrThrow("LastSubmit")

    /**
     * Reads the cursor's current row; the cursor must have the same column layout as the one
     * passed to the constructor.
     */
    fun readRecord(cursor: Cursor): PendingForm = PendingForm(
        cursor.getLong(idColumn),
        cursor.getString(bundleIdColumn),
        cursor.getString(ownerColumn),
        cursor.getString(titleColumn),
        cursor.getString(actionColumn),
        cursor.getString(methodColumn),
        cursor.getString(encryptionColumn),
        cursor.getString(dataFileColumn),
        cursor.getString(dataColumn),
        cursor.getInt(eResultColumn),
        cursor.getLong(queuedColumn).let {
            // Seconds become milliseconds, so 5 becomes 5000; zero means unset, so Queued falls
            // back to the current time.
            if (it == 0L) null else Date(it * 1000)
        } ?: Date(),
        cursor.getLong(lastSubmitColumn).let {
            // Unlike Queued, a zero LastSubmit stays null.
            if (it == 0L) null else Date(it * 1000)
        }
    )
}
