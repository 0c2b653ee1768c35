/*
 * The common contract for a displayed page or spread: listener wiring, search highlighting,
 * bookmarks, embedded media lifecycle, scrolling and teardown.
 */
package com.ralralio.pdfview

import android.graphics.RectF
import com.ralralio.media.Hyperlink
import search.SearchResult

/**
 * Interface for the text (PDF) view of a single page or paired pages of a multi-page book.
 */
interface PageView {
    fun setPageActionListener(listener: PageActionListener?)
    val pageLink: Hyperlink
    fun showSearchResults(results: List<SearchResult>)
    fun endSearch()
    fun clearSearchResults()
    fun isBookmarked(): Boolean
    fun setBookmarked(bookmark: Boolean)
    fun pause()
    fun resumeEmbeds()
    fun showEmbeddedContent(bundleId: String, documentOwner: String, link: Hyperlink)
    /**
     * The sign of direction picks the side, and an implementation may report true just to keep the
     * gesture.
     */
    fun canScrollPage(direction: Int): Boolean
    fun requestRemoval()
    fun flushPendingRemovals()
    fun destroy()
    fun releaseSurface()
    fun flashSearchResult(searchResultLink: Hyperlink)
    val pageRectOnScreen: RectF
    /**
     * One view per page of a spread, or the view itself.
     */
    val surrogates: List<PageView>

    /**
     * Tap regions: a 3x3 grid of margins, corners and the middle, plus outside the page.
     */
    enum class TactileZone {
        LEFT_MARGIN,
        RIGHT_MARGIN,
        TOP_MARGIN,
        BOTTOM_MARGIN,
        TOP_LEFT_CORNER,
        TOP_RIGHT_CORNER,
        BOTTOM_LEFT_CORNER,
        BOTTOM_RIGHT_CORNER,
        MIDDLE_RECT,
        OUTSIDE_PAGE
    }
}
