/*
 * Attaches a BookViewerController to a Robolectric activity at 400 x 600, then builds page and
 * spread views from it and drives them directly. surfaceChanged sizes each page's surface, touches
 * go straight to onInterceptTouchEvent, and search hits are pushed in. The listener collects
 * tapped links into tapped, so a test can check which link a gesture reached.
 */
package com.ralralio.pdfview

import android.graphics.Point
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.links.Hotspot
import app.links.PageLink
import android.app.Activity
import androidx.viewpager.widget.ViewPager
import app.viewer.BookViewerController
import org.robolectric.Robolectric
import com.ralralio.media.Hyperlink
import com.ralralio.nbkdoc.IBKDocument
import com.ralralio.nbkdoc.TestBook
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import search.HighlightResult

/** A page of a book on screen: fitted to its view, its links followed, search hits highlighted. */
@RunWith(RobolectricTestRunner::class)
class IBKPageViewTest {
  private val context = RuntimeEnvironment.getApplication()
  private val dir: File = Files.createTempDirectory("book").toFile()
  private val document = TestBook.make(File(dir, "book.pdf")).let { IBKDocument(context, "b1", "user", "Book", dir, it.name) }
  private val tapped = ArrayList<Hyperlink>()

  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  // The controller holds its scope weakly, as the viewer activity that owns it holds it for real
  private val scope = MainScope()
  private val controller = BookViewerController(document).apply { attach(activity, scope, 400, 600) }

  private fun pageView(index: Int): IBKPageView {
    return controller.createPageView(activity, index, false, ViewPager.LayoutParams())!!.apply {
      setPageActionListener(object : PageActionListener {
        override fun onPageTapped(page: PageView?, view: View?, location: Point?, tactileZone: PageView.TactileZone?) {}
        override fun onHotspotTapped(link: Hotspot?, pageView: PageView?) {
          tapped.add(link!!)
        }
        override fun onPageDoubleTapped(page: PageView?, view: IBKPageView?, location: Point?, tactileZone: PageView.TactileZone?) = false
      })
      // The surface gets the same 400 x 600 that was given to attach(), so the page rect and tap
      // positions below are computed for that size.
      surface.surfaceChanged(surface.holder, 0, 400, 600)
    }
  }

  private fun touch(view: IBKPageView, action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    // Down time and event time are both now, so a DOWN followed by an UP has no delay between
    // them.
    view.onInterceptTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  @Test
  fun pageFitsItsViewAndZooms() {
    val view = pageView(0)
    val rect = view.pageRectOnScreen
    // The 612 x 792 pt page fitted to 400 px of width scales by 400/612, giving it 517.6 px of
    // height. Centred in 600, that leaves 41.2 px above and below; rounding to tenths removes
    // float noise.
    assertEquals(RectF(0f, 41.2f, 400f, 558.8f).toString(), RectF(rect.left, Math.round(rect.top * 10) / 10f, rect.right, Math.round(rect.bottom * 10) / 10f).toString())
    assertTrue(view.surface.applyScale(200f, 300f, 0f, 0f, 2f))
    assertEquals(2f, view.currentZoom, 0.01f)
  }

  @Test
  fun spreadShowsTwoPagesAndRemembersItsMode() {
    val spread = controller.createSpreadView(activity, 1, ViewPager.LayoutParams())!!
    assertEquals(listOf(PageLink(1), PageLink(2)), spread.surrogates.map { it.pageLink })
    assertEquals(400, spread.layoutParams.width)
    // Four is the mode before any choice. After setLandPageMode(2), a new controller on the same
    // document reads 2, so the choice outlives the controller.
    assertEquals(4, controller.getLandPageMode(true))
    controller.setLandPageMode(2)
    assertEquals(2, BookViewerController(document).getLandPageMode(true))
  }

  @Test
  fun quickTapFollowsLink() {
    val view = pageView(0)
    // Screen y 155 minus 41.2 is 113.8 px, about 174 pt from the top, which is 618 pt up the page
    // and inside the 600..640 link. x 80 px is about 122 pt, inside 72..272.
    touch(view, MotionEvent.ACTION_DOWN, 80f, 155f)
    touch(view, MotionEvent.ACTION_UP, 80f, 155f)
    assertEquals(2, document.getPageIndex(tapped.single()))
  }

  @Test
  fun searchHitsAreHighlighted() {
    val view = pageView(1)
    val hit = document.renderPage(1)!!.search("again", 0).single()
    val link = PageLink(1)
    view.showSearchResults(listOf(HighlightResult(hit.text, link, hit.rects)))
    view.flashSearchResult(link)
    assertTrue(view.flashJob != null)
  }
}
