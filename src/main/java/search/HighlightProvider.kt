package search

import com.ralralio.pdfview.PageView

/** Gives the search hits to highlight on a page. */
interface HighlightProvider {
  fun getResultsForPage(page: PageView): List<SearchResult>
}
