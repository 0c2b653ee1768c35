/*
 * Writes a three-page test book, opens it through a BookViewerController attached to a 400 by 600
 * area, and drives single and dual page sequences over a ViewPager. Page links and pager items
 * both count from zero. The single sequence gives each page its own item, so three pages make
 * three items. The dual sequence puts page 0 alone and then pairs pages, so three pages make two
 * items. settle must run after each navigation, before pager.currentItem or the current pages are
 * read.
 */
package com.ralralio.cotg.viewer.navigation

import android.app.Activity
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import app.links.PageLink
import app.viewer.BookViewerController
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.nbkdoc.TestBook
import com.ralralio.pdfview.PageView.TactileZone
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pager's pages: one page a screen, or spreads of two after the first page alone. */
@RunWith(RobolectricTestRunner::class)
class PageScrollSequenceTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val dir: File = Files.createTempDirectory("book").toFile()
  /**
   * The PDF is written into a temporary directory and opened as document b1 of user.
   */
  private val document = TestBook.make(File(dir, "book.pdf")).let { IBKDocument(activity, "b1", "user", "Book", dir, it.name) }
  private val controller = BookViewerController(document).apply { attach(activity, MainScope(), 400, 600) }
  private val pager = ViewPager(activity).also { activity.setContentView(it) }

  /**
   * Runs the work posted to the main looper, then measures and lays the pager out at the
   * controller's 400 by 600 so its current item and pages are in place.
   */
  private fun settle() {
    shadowOf(Looper.getMainLooper()).idle()
    pager.measure(400, 600)
    pager.layout(0, 0, 400, 600)
  }

  @Test
  fun singlePagesGoToLinksAndToggleBookmarks() {
    val sequence = SinglePageScrollSequence(controller, pager, MainScope(), false)
    assertEquals(3, sequence.pageCount)
    // Setting a bookmark link also moves the pager to that page once settled, as the next checks
    // show.
    assertTrue(sequence.setBookmark(PageLink(2), true))
    settle()
    assertEquals(2, pager.currentItem)
    assertEquals(listOf(PageLink(2)), sequence.bookmarks)
    assertEquals(PageLink(2), sequence.currentLink)
    // A double tap in the top right corner bookmarks the page, a second one removes it.
    val page = sequence.currentPages.single()
    // A double tap in TOP_RIGHT_CORNER toggles the page's bookmark, and the document stores
    // bookmarks as plain page numbers.
    assertTrue(sequence.onPageDoubleTapped(page, null, null, TactileZone.TOP_RIGHT_CORNER))
    assertEquals(listOf(2), document.bookmarks)
    assertTrue(page.isBookmarked())
    sequence.onPageDoubleTapped(page, null, null, TactileZone.TOP_RIGHT_CORNER)
    assertEquals(emptyList<Int>(), document.bookmarks)
  }

  @Test
  fun spreadsPairPagesAfterTheFirst() {
    val sequence = DualPageScrollSequence(controller, pager, MainScope())
    assertEquals(2, sequence.pageCount)
    // Page 2 lands in item 1, the spread that holds pages 1 and 2, since item 0 holds page 0
    // alone.
    sequence.setBookmark(PageLink(2), false)
    settle()
    assertEquals(1, pager.currentItem)
    assertEquals(listOf(PageLink(1), PageLink(2)), sequence.currentPages.map { it.pageLink })
  }
}
