/*
 * Runs at most one coroutine at a time on a main scope; for each page, in turn, it renders the
 * page on the IO dispatcher, searches it and hands the hits to the callback along with a progress
 * fraction. search and restore both cancel the running job first. restore resumes at the page
 * matching a saved fraction and, unlike search, does not reset the callback.
 */
package search

import app.links.PageLink
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.pdfview.PageView
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches the book's pages in turn with PDFPage.search (flags: 1 case, 2 whole word, 4 accents),
 * reporting each page's hits and the progress on the main thread.
 */
class DocumentSearch(private val document: IBKDocument) : ResumableSearchTask {
  override var callback: SearchProgressCallback? = null
  private var job: Job? = null

  override fun search(query: String, flags: Int) {
    stop()
    callback?.reset()
    start(query, flags, 0)
  }

  override fun restore(progress: Float, flags: Int, query: String) {
    stop()
    // The saved fraction maps back to a page index: 0.5 of a 40-page book resumes at index 20.
    start(query, flags, (progress * document.pageCount).roundToInt())
  }

  override fun stop() {
    job?.cancel()
    job = null
  }

  override fun isRunning(): Boolean = job?.isActive == true

  override fun resultsFor(results: List<SearchResult>, page: PageView): List<SearchResult> =
    results.filter { it.link == page.pageLink }

  private fun start(query: String, flags: Int, firstPage: Int) {
    job = MainScope().launch {
      val pageCount = document.pageCount
      for (index in firstPage until pageCount) {
        val hits = withContext(Dispatchers.IO) {
          // A page that fails to render yields no hits but still advances progress; use closes the
          // page once its search is done.
          document.renderPage(index)?.use { page ->
            page.search(query, flags).map { HighlightResult(it.text, PageLink(index), it.rects) }
          } ?: emptyList()
        }
        // Progress counts the pages finished, so after index 9 of 40 it is 0.25.
        callback?.onPartialResults((index + 1f) / pageCount, hits)
      }
      callback?.showResults()
    }
  }
}
