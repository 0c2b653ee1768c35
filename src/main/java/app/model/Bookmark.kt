/*
 * Holds a bookmark's book id, title and note, read from the first three cursor columns or from a
 * parcel in the order writeToParcel writes them.
 */
package app.model

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

class Bookmark(val bookId: Int, val title: String, val note: String?) : Parcelable {
    constructor(cursor: Cursor) : this(cursor.getInt(0), cursor.getString(1), cursor.getString(2))

    /**
     * A null title or note read from the parcel becomes an empty string.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "")

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(bookId)
        dest.writeString(title)
        dest.writeString(note)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Bookmark> {
            override fun createFromParcel(parcel: Parcel) = Bookmark(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Bookmark>(size)
        }
    }
}
