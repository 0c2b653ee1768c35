/*
 * A page link that can be stored as a preference string or written to a Parcel; both forms hold
 * only the page index.
 */
package app.links

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.ralralio.media.Hyperlink

/** A link to a page of the book, by its index. */
data class PageLink(val pageIndex: Int) : SavedLink {
  /**
   * There is no uri; the link is known by its type and its index.
   */
  override val uri: Uri? get() = null
  override val type: Hyperlink.Type get() = Hyperlink.Type.GOTO_PAGE

  /**
   * SavedLink.Parser.parse reads this form back, for example "page:4" gives PageLink(4).
   */
  override fun toPrefString(): String = "page:$pageIndex"

  override fun describeContents(): Int = 0

  /**
   * createFromParcel reads exactly this one int back.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(pageIndex)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<PageLink> {
      override fun createFromParcel(p: Parcel): PageLink = PageLink(p.readInt())
      override fun newArray(size: Int): Array<PageLink?> = arrayOfNulls(size)
    }
  }
}
