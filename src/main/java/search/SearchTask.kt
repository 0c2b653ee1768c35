package search

import com.ralralio.pdfview.PageView

/** A search in the book that runs in the background and reports to its callback. */
interface SearchTask {
  var callback: SearchProgressCallback?

  fun search(query: String, flags: Int)

  fun stop()

  fun isRunning(): Boolean

  /** The hits of results that lie on the page. */
  fun resultsFor(results: List<SearchResult>, page: PageView): List<SearchResult>
}

/** A search that can go on from where a saved one stopped. */
interface ResumableSearchTask : SearchTask {
  fun restore(progress: Float, flags: Int, query: String)
}
