package toc

import app.links.Bookmark
import com.ralralio.media.Hyperlink
import com.ralralio.pdfview.PageActionListener
import app.viewer.DocumentViewerController

/**
 * Page count, current page, links and bookmarks of an open document, plus the means to change
 * bookmarks.
 */
interface BookmarkSource {
    val pageCount: Int
    val currentPage: Int
    val pageLinks: List<Hyperlink>
    val bookmarkItems: ArrayList<Bookmark>
    val bookmarks: List<Hyperlink>
    val controller: DocumentViewerController
    val selectedLink: Hyperlink?
    fun isBookmarkedAt(pageIndex: Int): Boolean
    fun setBookmark(link: Hyperlink?, add: Boolean): Boolean
    fun setPageActionListener(listener: PageActionListener?)
}
