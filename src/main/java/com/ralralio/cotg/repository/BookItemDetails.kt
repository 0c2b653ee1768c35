/*
 * BookItemDetails extends BookItem with per-user status, expiry and catalog metadata such as
 * categories, page count and lifespans. An instance is built from a cursor row, from a parcel, or
 * from a mutable draft, and each path fills the base fields through the BookItem constructor
 * before setting the eight extra fields. A cursor must be projected with extraColumns, because the
 * base constructor reads the first thirteen columns and advances the shared index. Going the other
 * way, it splits into a catalog row and, when installed, a separate per-user row.
 */
package com.ralralio.cotg.repository

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import app.util.MutableInt
import app.util.foldToAscii
import com.ralralio.utility.DateConverter
import java.util.Date

/**
 * Additional information about the document
 */
class BookItemDetails : BookItem {
    /**
     * Expiration date and time of the published version of the document
     */
    val expired: Date?

    /**
     * Document status time
     */
    val statusTime: Date?

    /**
     * Document status comment
     */
    val statusComment: String?

    /**
     * Document categories
     */
    val categories: String?

    /**
     * Number of pages in the document
     */
    val pageCount: Int

    /**
     * Document lifespan
     */
    val lifespan: Long

    /**
     * Child document lifespan
     */
    val childLifespan: Long

    /**
     * Repository expiration date and time
     */
    val repoExpire: Date?

    private constructor(cursor: Cursor, index: MutableInt) : super(cursor, index) {
        // The base constructor has already read the thirteen columns of columnNames and moved
        // index past them, so col starts at Expired; this read order must match extraColumns.
        var col = index.value
        // The cursor holds epoch seconds, and 0 means no date; for example, 60 becomes Date(60000)
        // in milliseconds.
        expired = with(cursor.getLong(col++)) { if (this == 0L) null else Date(this * 1000) }
        statusTime = with(cursor.getLong(col++)) { if (this == 0L) null else Date(this * 1000) }
        statusComment = cursor.getString(col++)
        categories = cursor.getString(col++)
        pageCount = cursor.getInt(col++)
        lifespan = cursor.getLong(col++)
        childLifespan = cursor.getLong(col++)
        repoExpire = with(cursor.getLong(col++)) { if (this == 0L) null else Date(this * 1000) }
        // Writing col back leaves index just past the eight extra columns, matching the base
        // constructor's convention.
        index.value = col
    }

    /**
     * Reading starts at the initial value of a new MutableInt, so the row is expected to begin
     * with the base columns.
     */
    constructor(cursor: Cursor) : this(cursor, MutableInt())

    /**
     * The base fields are read first, then the extras in exactly the order writeToParcel writes
     * them; any change on one side must be mirrored on the other.
     */
    constructor(parcel: Parcel) : super(parcel) {
        // Parcel dates are milliseconds with 0 standing for null, unlike the seconds stored in the
        // cursor.
        expired = BookItemUtils.readDate(parcel)
        statusTime = BookItemUtils.readDate(parcel)
        statusComment = parcel.readString()
        categories = parcel.readString()
        pageCount = parcel.readInt()
        lifespan = parcel.readLong()
        childLifespan = parcel.readLong()
        repoExpire = BookItemUtils.readDate(parcel)
    }

    class BookItemDetailsDraft : BookItemDraft {
        var expired: Date? = null
        var statusTime: Date? = null
        var statusComment: String? = null
        var categories: String? = null
        var pageCount: Int = 0
        var lifespan: Long = 0
        var childLifespan: Long = 0
        var repoExpire: Date? = null

        constructor()

        /**
         * The super call copies the base fields, so the draft starts as a full copy of item.
         */
        constructor(item: BookItemDetails) : super(item) {
            expired = item.expired
            statusTime = item.statusTime
            statusComment = item.statusComment
            categories = item.categories
            pageCount = item.pageCount
            lifespan = item.lifespan
            childLifespan = item.childLifespan
            repoExpire = item.repoExpire
        }
    }

    constructor(draft: BookItemDetailsDraft) : super(draft) {
        expired = draft.expired
        statusTime = draft.statusTime
        statusComment = draft.statusComment
        categories = draft.categories
        pageCount = draft.pageCount
        lifespan = draft.lifespan
        childLifespan = draft.childLifespan
        repoExpire = draft.repoExpire
    }

    /**
     * Catalog row only: _id, Installed, User and Status are left out, and the Search columns hold
     * the foldToAscii forms of title, author and description.
     */
    fun toContentValues(): ContentValues {
        return ContentValues().apply {
            put("BundleID", bundleId)
            put("Format", format)
            put("DocType", docType)
            put("Published", DateConverter.toEpochSeconds(published))
            put("Synced", DateConverter.toEpochSeconds(synced))
            put("Title", title)
            put("Author", author)
            put("Description", description)
            put("CoverURL", coverUrl)
            put("Categories", categories)
            put("PageCount", pageCount)
            put("Lifespan", lifespan)
            put("ChildLifespan", childLifespan)
            put("RepoExpire", DateConverter.toEpochSeconds(repoExpire))
            put("SearchTitle", title.foldToAscii())
            put("SearchAuthor", author?.foldToAscii())
            put("SearchDesc", description?.foldToAscii())
        }
    }

    /**
     * Only documents with non-null installed value have user values.
     */
    fun toUserContentValues(): ContentValues? {
        // A document with no installed date yields null, so no user row is produced for it.
        return installed?.let {
            ContentValues().apply {
                // BookItemRef links the user row to the catalog row through rowId.
                put("BookItemRef", rowId)
                put("User", user)
                put("Installed", DateConverter.toEpochSeconds(installed))
                put("Expired", DateConverter.toEpochSeconds(expired))
                put("Status", status)
                put("StatusTime", DateConverter.toEpochSeconds(statusTime))
                put("StatusComment", statusComment)
            }
        }
    }

    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        /**
         * Base columns come first, then the extras, in the same order the cursor constructor reads
         * them.
         */
        val extraColumns = columnNames + arrayOf(
            "Expired",
            "StatusTime",
            "StatusComment",
            "Categories",
            "PageCount",
            "Lifespan",
            "ChildLifespan",
            "RepoExpire"
        )

        // Parcelable implementation
        @JvmField
        val CREATOR: Parcelable.Creator<BookItemDetails> = object : Parcelable.Creator<BookItemDetails> {
            override fun createFromParcel(parcel: Parcel): BookItemDetails {
                return BookItemDetails(parcel)
            }

            override fun newArray(size: Int): Array<BookItemDetails?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // Same encoding as BookItemUtils.writeDate: milliseconds, or 0 for null. readDate maps 0
        // back to null, so a Date at exactly epoch 0 also reads back as null.
        out.writeLong(expired?.time ?: 0L)
        out.writeLong(statusTime?.time ?: 0L)
        out.writeString(statusComment)
        out.writeString(categories)
        out.writeInt(pageCount)
        out.writeLong(lifespan)
        out.writeLong(childLifespan)
        out.writeLong(repoExpire?.time ?: 0L)
    }

}
