package com.ralralio.cotg.repository

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import app.util.MutableInt
import com.ralralio.cotg.Cotg
import java.io.File
import java.util.Date

/**
 * Information about the document
 */
open class BookItem : Parcelable, Cloneable {
    /**
     * Internal row id for the document. When joining tables this is the id of BookItem table
     */
    val rowId: Long

    /**
     * Document bundle ID
     */
    val bundleId: String

    /**
     * Document format
     */
    val format: Int

    /**
     * Document type
     */
    val docType: Int

    /**
     * Date and time when the document was installed
     *
     * Null value means the document is not installed.
     */
    val installed: Date?

    /**
     * User name the document is installed for
     *
     * Empty string means that user information is missing
     */
    val user: String

    /**
     * Date and time when the latest version of document version was published
     */
    val published: Date?

    /**
     * Date and time when the document was latest synchronized with the server
     */
    val synced: Date?

    /**
     * Document status
     */
    val status: Int

    /**
     * Document title
     */
    val title: String

    /**
     * Document author
     */
    val author: String?

    /**
     * Document description
     */
    val description: String?

    /**
     * URL of the cover image
     */
    val coverUrl: String?

    val sizeOnDisk by lazy { BookItemUtils.directorySize(file) }
    /**
     * Recomputed on every access from bundleId and user. sizeOnDisk, by contrast, is measured once
     * on first use and does not track later changes on disk.
     */
    val file: File
        get() = BookItemUtils.bookDirectory(bundleId, user)

    /**
     * Reads 13 consecutive columns starting at index.value, in columnNames order, then advances
     * index past them so a subclass can continue reading from there. Timestamps are epoch seconds,
     * and 0 becomes null; for example, 90 becomes Date(90000).
     */
    constructor(cursor: Cursor, index: MutableInt) {
        var col = index.value
        rowId = cursor.getLong(col++)
        bundleId = cursor.getString(col++)
        format = cursor.getInt(col++)
        docType = cursor.getInt(col++)
        installed = with(cursor.getLong(col++)) { if (this == 0L) null else Date(this * 1000) }
        // A NULL user column becomes "", which marks missing user information.
        user = cursor.getString(col++) ?: ""
        published = with(cursor.getLong(col++)) { if (this == 0L) null else Date(this * 1000) }
        synced = with(cursor.getLong(col++)) { if (this == 0L) null else Date(this * 1000) }
        status = cursor.getInt(col++)
        title = cursor.getString(col++) ?: ""
        author = cursor.getString(col++)
        description = cursor.getString(col++)
        coverUrl = cursor.getString(col++)
        index.value = col
    }

    open class BookItemDraft {
        var rowId: Long = 0
        var bundleId: String = ""
        var format: Int = 0
        var docType: Int = 0
        var installed: Date? = null
        var user: String = ""
        var published: Date? = null
        var synced: Date? = null
        var status: Int = 0
        var title: String = ""
        var author: String? = null
        var description: String? = null
        var coverUrl: String? = null

        constructor()

        constructor(item: BookItem) {
            rowId = item.rowId
            bundleId = item.bundleId
            format = item.format
            docType = item.docType
            installed = item.installed
            user = item.user
            published = item.published
            synced = item.synced
            status = item.status
            title = item.title
            author = item.author
            description = item.description
            coverUrl = item.coverUrl
        }
    }

    constructor(draft: BookItemDraft) {
        rowId = draft.rowId
        bundleId = draft.bundleId
        format = draft.format
        docType = draft.docType
        installed = draft.installed
        user = draft.user
        published = draft.published
        synced = draft.synced
        status = draft.status
        title = draft.title
        author = draft.author
        description = draft.description
        coverUrl = draft.coverUrl
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) {
        rowId = parcel.readLong()
        bundleId = parcel.readString() ?: ""
        format = parcel.readInt()
        docType = parcel.readInt()
        // Parcel dates are in milliseconds, unlike the seconds used in the cursor. 0 is read back
        // as null, so a Date of exactly epoch 0 does not survive a round trip.
        installed = BookItemUtils.readDate(parcel)
        user = parcel.readString() ?: ""
        published = BookItemUtils.readDate(parcel)
        synced = BookItemUtils.readDate(parcel)
        status = parcel.readInt()
        title = parcel.readString() ?: ""
        author = parcel.readString()
        description = parcel.readString()
        coverUrl = parcel.readString()
    }

    object BookItemUtils {
        /**
         * Book directory on disk
         */
        fun bookDirectory(bundleId: String, owner: String): File {
            val docsDirectory = File(Cotg.instance.filesDir, "_nb_doc")
            // Path separators, dots and the other listed characters in the owner become "_",
            // keeping the owner a single directory level. For example, "a.b/c" becomes "a_b_c".
            // With an empty owner, the bundle sits directly under the documents directory.
            val bookDirectory =
                if (owner.isNotEmpty()) "${owner.replace("""[\\/:*?"<>|%.]""".toRegex(), "_")}${File.separator}$bundleId"
                else bundleId
            return File(docsDirectory, bookDirectory)
        }

        /**
         * Book file name for the specified format
         */
        fun formatFileName(format: Int): String {
            // Only formats 1 and 3 have file names. Any other format is logged and maps to
            // "unknown".
            return when (format) {
                3 -> "form.html"
                1 -> "document.pdf"
                else -> {
                    Log.w("BookItem", "Unknown format")
                    "unknown"
                }
            }
        }

        /**
         * Book file on disk
         */
        fun bookFile(format: Int, bundleId: String, owner: String): File {
            return File(bookDirectory(bundleId, owner), formatFileName(format))
        }

        /**
         * Get directory size, not counting files whose names start with "_nb_"
         */
        fun directorySize(dir: File): Long {
            // Recurses into subdirectories. listFiles() returns null for a missing path or a
            // non-directory, and that counts as 0. Only files are skipped by the "_nb_" prefix;
            // directories with that prefix are still counted.
            var length: Long = 0
            dir.listFiles()?.let { files ->
                for (file in files) {
                    length += if (file.isDirectory) directorySize(file) else {
                        val name = file.name
                        // This continue leaves the += expression without adding anything for the
                        // skipped file.
                        if (name.startsWith("_nb_")) continue
                        file.length()
                    }
                }
            }
            return length
        }

        /**
         * 0 stands for null here, matching writeDate.
         */
        fun readDate(parcel: Parcel): Date? {
            return with (parcel.readLong()) { if (this != 0L) Date(this) else null }
        }

        fun writeDate(parcel: Parcel, date: Date?) {
            parcel.writeLong(date?.time ?: 0L)
        }
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares its Date instances with the original.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Identity is rowId and bundleId, and the method is final. A BookItemDetails therefore equals
     * a BookItem of the same row, whatever the other fields hold. Bundles fetched from the server
     * and not yet in the catalog all have rowId 0, so the bundle id tells them apart.
     */
    final override fun equals(other: Any?): Boolean {
        return other is BookItem && rowId == other.rowId && bundleId == other.bundleId
    }

    final override fun hashCode(): Int {
        // Keeps only the low 32 bits of rowId. That is still consistent with equals.
        return rowId.toInt()
    }

    companion object {
        fun bookDirectory(bundleId: String, owner: String) = BookItemUtils.bookDirectory(bundleId, owner)
        fun bookFile(format: Int, bundleId: String, owner: String) = BookItemUtils.bookFile(format, bundleId, owner)
        fun formatFileName(format: Int) = BookItemUtils.formatFileName(format)

        /**
         * The order must match the reads in the cursor constructor, and the query projection must
         * follow it.
         */
        val columnNames = arrayOf(
            "_id",
            "BundleID",
            "Format",
            "DocType",
            "Installed",
            "User",
            "Published",
            "Synced",
            "Status",
            "Title",
            "Author",
            "Description",
            "CoverURL"
        )

        // Parcelable implementation
        @JvmField
        val CREATOR: Parcelable.Creator<BookItem> = object : Parcelable.Creator<BookItem> {
            override fun createFromParcel(parcel: Parcel): BookItem {
                return BookItem(parcel)
            }

            override fun newArray(size: Int): Array<BookItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    final override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must mirror the Parcel constructor.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(rowId)
        out.writeString(bundleId)
        out.writeInt(format)
        out.writeInt(docType)
        BookItemUtils.writeDate(out, installed)
        out.writeString(user)
        BookItemUtils.writeDate(out, published)
        BookItemUtils.writeDate(out, synced)
        out.writeInt(status)
        out.writeString(title)
        out.writeString(author)
        out.writeString(description)
        out.writeString(coverUrl)
    }
}
