/*
 * Opens the three-page TestBook PDF through IBKDocument and checks the page count, rendering, page
 * labels, outline entries, link annotations and text search. One test saves a copy whose labels
 * sit in a kids tree and opens it under a second id.
 */
package com.ralralio.nbkdoc

import android.graphics.Color
import com.ralralio.cotg.Cotg
import com.ralralio.media.Hyperlink
import java.io.File
import java.nio.file.Files
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSInteger
import org.apache.pdfbox.cos.COSName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IBKDocumentTest {
  private val dir: File = Files.createTempDirectory("book").toFile()
  private val document = TestBook.make(File(dir, "book.pdf")).let {
    IBKDocument(RuntimeEnvironment.getApplication(), "b1", "user", "Book", dir, it.name)
  }

  @Test
  fun opensAndRendersPages() {
    assertEquals(3, document.pageCount)
    val page = document.renderPage(0)!!
    val bitmap = page.render(RuntimeEnvironment.getApplication() as Cotg, 100, 130)
    // Reads all 100 x 130 pixels with a row stride of 100; any pixel that is not white shows that
    // the page's text was drawn.
    val pixels = IntArray(100 * 130).also { bitmap.getPixels(it, 0, 100, 0, 0, 100, 130) }
    assertTrue(pixels.any { it != Color.WHITE })
    assertNull(document.renderPage(3))
  }

  @Test
  fun pageLabelsFollowTheirRanges() {
    // TestBook's ranges: from page 0 style r gives i and ii, and from page 2 style D with prefix p
    // starts again at 1, giving p1.
    assertEquals(listOf("i", "ii", "p1"), (0..2).map { document.getPageLabel(it) })
  }

  @Test
  fun pageLabelKidsFollowOneAnother() {
    // the same two ranges, each in a kid of the labels' tree
    val file = File(dir, "kids.pdf")
    Loader.loadPDF(File(dir, "book.pdf")).use { doc ->
      val labels = doc.documentCatalog.cosObject.getCOSDictionary(COSName.PAGE_LABELS)
      val nums = labels.getCOSArray(COSName.NUMS)
      labels.removeItem(COSName.NUMS)
      // NUMS is [0, dictR, 2, dictD], and kid k takes pair k: kid 0 gets start 0 and LIMITS [0,
      // 1], kid 1 gets start 2 and LIMITS [2, 2], where each upper limit is the last number-tree
      // key that kid may hold.
      labels.setItem(COSName.KIDS, COSArray(listOf(1, 2).mapIndexed { k, last -> COSDictionary().apply {
        setItem(COSName.NUMS, COSArray(listOf(nums.get(2 * k), nums.get(2 * k + 1))))
        setItem(COSName.LIMITS, COSArray(listOf(nums.get(2 * k), COSInteger.get(last.toLong()))))
      } }))
      doc.save(file)
    }
    val book = IBKDocument(RuntimeEnvironment.getApplication(), "b2", "user", "Kids", dir, file.name)
    assertEquals(listOf("i", "ii", "p1"), (0 until book.pageCount).map { book.getPageLabel(it) })
  }

  @Test
  fun outlineGivesTitlesAndTargets() {
    val toc = document.getTableOfContent()!!
    assertEquals(listOf("Intro", "Body"), toc.items.map { it.title })
    assertEquals(1, document.getPageIndex(toc.items[1].link!!))
    assertEquals("Body", document.getPageTitle(1))
  }

  @Test
  fun pageLinksAreParsed() {
    val links = document.renderPage(0)!!.hotspots.value
    assertEquals(listOf(Hyperlink.Type.GOTO_PAGE, Hyperlink.Type.EXTERNAL), links.map { it.type })
    assertEquals(2, document.getPageIndex(links[0]))
    assertEquals("http://localhost/info", links[1].uri.toString())
    // PDF y goes up: the link 600..640 pt up a 792 pt page lies near the top.
    assertEquals((792f - 640f) / 792f, links[0].rect.top, 0.001f)
  }

  @Test
  fun searchHonoursItsOptions() {
    val page = document.renderPage(1)!!
    // The text is "Hello wörld, hello again". Option 0 ignores case and the accent on ö, 1 makes
    // case count, 2 matches whole words only so "hell" finds nothing, and 4 makes accents count.
    assertEquals(2, page.search("hello", 0).size)
    assertEquals(1, page.search("Hello", 1).size)
    assertEquals(1, page.search("world", 0).size)
    assertEquals(0, page.search("world", 4).size)
    assertEquals(0, page.search("hell", 2).size)
    val rect = page.search("again", 0).single().rects.single()
    // The text baseline is at 700 of 792 pt, so its rect, in top-down page fractions, lies well
    // inside the top fifth.
    assertTrue(rect.top < rect.bottom && rect.bottom < 0.2f)
  }
}
