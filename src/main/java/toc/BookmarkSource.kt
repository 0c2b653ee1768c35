/*
 * Declares what a page viewer exposes for bookmarking: page counts and visible pages, bookmark
 * links, the current link, and calls to query or set bookmarks and add page listeners.
 */
package toc

import com.ralralio.media.Hyperlink
import com.ralralio.pdfview.PageActionListener
import com.ralralio.pdfview.PageView
import app.viewer.DocumentViewerController

interface BookmarkSource {
    val pageCount: Int
    val pagesPerScreen: Int
    val currentPages: List<PageView>
    val nearbyPages: List<PageView>
    val bookmarks: List<Hyperlink>
    val documentSource: DocumentViewerController
    val currentLink: Hyperlink?
    fun isBookmarkedAt(pageIndex: Int): Boolean
    fun setBookmark(link: Hyperlink, exact: Boolean): Boolean
    fun addPageListener(handler: PageActionListener)
}
