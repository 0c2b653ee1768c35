package search

import android.os.Looper
import app.links.PageLink
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.nbkdoc.TestBook
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentSearchTest {
  private val dir: File = Files.createTempDirectory("book").toFile()
  private val document = TestBook.make(File(dir, "book.pdf")).let {
    IBKDocument(RuntimeEnvironment.getApplication(), "b1", "user", "Book", dir, it.name)
  }
  private val found = ArrayList<SearchResult>()
  private var progress = 0f
  private var shown = false

  private fun run(task: DocumentSearch) {
    while (task.isRunning()) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  private fun task() = DocumentSearch(document).apply {
    callback = object : SearchProgressCallback {
      override fun onPartialResults(progress: Float, partialResults: List<SearchResult>) {
        this@DocumentSearchTest.progress = progress
        found.addAll(partialResults)
      }
      override fun showResults() { shown = true }
      override fun reset() { found.clear() }
    }
  }

  @Test
  fun searchWalksTheBook() {
    val task = task()
    task.search("HELLO", 0)
    run(task)
    assertEquals(listOf(PageLink(1), PageLink(1)), found.map { it.link })
    assertEquals(listOf("Hello", "hello"), found.map { it.label })
    assertEquals(1f, progress)
    assertEquals(true, shown)
  }

  @Test
  fun restoredSearchGoesOnFromItsPage() {
    val task = task()
    task.restore(2f / 3f, 0, "e")
    run(task)
    assertEquals(setOf(PageLink(2)), found.map { it.link }.toSet())
  }
}
