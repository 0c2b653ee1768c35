/*
 * Adapts one half of a two-page IBKPageView to the PageView interface, so each side can be handled
 * as its own page. Per-page answers come from pageData or from half of the shared view's screen
 * rect. Search results, flashing, embeds, scroll checks and the action listener go straight to the
 * shared view. Lifecycle calls reach the shared view only through the left surrogate, or through
 * the right one when the left page is missing, so calling both surrogates forwards each call once.
 */
package app.viewer

import android.graphics.RectF
import app.links.PageLink
import search.SearchResult
import com.ralralio.media.Hyperlink
import com.ralralio.nbkdoc.HotspotPage
import com.ralralio.pdfview.IBKPageView
import com.ralralio.pdfview.PageActionListener
import com.ralralio.pdfview.PageView

/**
 * PageView standing in for one side of an IBKPageView that shows two pages.
 */
class SurrogatePageView(
    private val pageView: IBKPageView,
    public val pageData: HotspotPage,
    private val isLeft: Boolean
) : PageView {

    /**
     * The flag lives on the page data, and updatePageFlags then lets the shared view redraw its
     * bookmark state.
     */
    override fun setBookmarked(bookmarked: Boolean) {
        pageData.active = bookmarked
        // propagate the change to view surface
        pageView.updatePageFlags()
    }

    override fun resumeEmbeds() {
        // pages[0] is the left page; when it is null, only the right surrogate speaks for the
        // shared view.
        if (isLeft || pageView.pages[0] == null) {
            pageView.resumeEmbeds()
        }
    }

    override fun flashSearchResult(searchResultLink: Hyperlink) {
        pageView.flashSearchResult(searchResultLink)
    }

    override fun releaseSurface() {
        if (isLeft || pageView.pages[0] == null) {
            pageView.releaseSurface()
        }
    }

    override fun canScrollPage(direction: Int) = pageView.canScrollPage(direction)

    override fun flushPendingRemovals() {
        if (isLeft || pageView.pages[0] == null) {
            pageView.flushPendingRemovals()
        }
    }

    override fun isBookmarked(): Boolean {
        return pageData.active
    }

    override fun showSearchResults(results: List<SearchResult>) {
        pageView.showSearchResults(results)
    }

    override fun endSearch() {
        if (isLeft || pageView.pages[0] == null) {
            pageView.endSearch()
        }
    }

    override fun showEmbeddedContent(bundleId: String, documentOwner: String, link: Hyperlink) {
        pageView.showEmbeddedContent(bundleId, documentOwner, link)
    }

    override fun pause() {
        if (isLeft || pageView.pages[0] == null) {
            pageView.pause()
        }
    }

    override fun clearSearchResults() {
        if (isLeft || pageView.pages[0] == null) {
            pageView.clearSearchResults()
        }
    }

    override fun setPageActionListener(notifyBlock: PageActionListener?) {
        pageView.setPageActionListener(notifyBlock)
    }

    override fun requestRemoval() {
        if (isLeft || pageView.pages[0] == null) {
            pageView.requestRemoval()
        }
    }

    override val pageLink: Hyperlink
        get() = PageLink(pageData.left)

    /**
     * Works on a copy and keeps the left or right half; e.g. (0, 0, 1000, 700) gives (0, 0, 500,
     * 700) for the left side and (500, 0, 1000, 700) for the right.
     */
    override val pageRectOnScreen: RectF
        get() = RectF(pageView.pageRectOnScreen).apply {
            if (isLeft)
                right -= width() / 2
            else
                left += width() / 2
        }

    override fun destroy() {
        if (isLeft || pageView.pages[0] == null) {
            pageView.destroy()
        }
    }

    override val surrogates: List<PageView>
        get() = listOf(this)

    /**
     * Built from the same two fields that equals compares, so equal surrogates hash alike.
     */
    override fun hashCode(): Int {
        var result = pageView.hashCode()
        result = 31 * result + pageData.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SurrogatePageView)
            return false
        return pageView === other.pageView && pageData == other.pageData
    }

}
