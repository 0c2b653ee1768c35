/*
 * Restores a DocumentSearch on the three-page TestBook and gathers what its callback reports until
 * the search stops running.
 */
package search

import app.links.PageLink
import com.ralralio.cotg.ServerFixture.Companion.until
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.nbkdoc.TestBook
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocumentSearchTest {
  private val dir: File = Files.createTempDirectory("book").toFile()
  private val document = TestBook.make(File(dir, "book.pdf")).let {
    IBKDocument(RuntimeEnvironment.getApplication(), "b1", "user", "Book", dir, it.name)
  }

  @Test
  fun restoredSearchGoesOnFromItsPage() {
    val found = ArrayList<SearchResult>()
    val task = DocumentSearch(document).apply {
      callback = object : SearchProgressCallback {
        override fun onPartialResults(progress: Float, partialResults: List<SearchResult>) { found.addAll(partialResults) }
        override fun showResults() {}
        override fun reset() { found.clear() }
      }
    }
    // 2f/3f of three pages points at page index 2. Since "e" also appears on pages 0 and 1,
    // finding it on page 2 alone shows the earlier pages were skipped.
    task.restore(2f / 3f, 0, "e")
    until("the search ends") { !task.isRunning() }
    assertEquals(setOf(PageLink(2)), found.map { it.link }.toSet())
  }
}
