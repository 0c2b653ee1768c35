package search

import android.os.Parcel
import android.os.Parcelable
import com.ralralio.media.Hyperlink

/** A hit of a search in the book: the text shown in the results list and the link to its place. */
open class SearchResult(val label: String, val link: Hyperlink) : Parcelable {
  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(label)
    dest.writeParcelable(link, flags)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SearchResult> {
      override fun createFromParcel(p: Parcel): SearchResult =
        SearchResult(p.readString() ?: "", p.readParcelable(Hyperlink::class.java.classLoader)!!)

      override fun newArray(size: Int): Array<SearchResult?> = arrayOfNulls(size)
    }
  }
}
