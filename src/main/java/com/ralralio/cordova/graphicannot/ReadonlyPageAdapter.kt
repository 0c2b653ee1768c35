/*
 * Supplies a view-only ViewPager with one page per background: a scroll container holding the
 * background image and a DrawingView that renders that page's saved graphics data over it. No page
 * is cached; each instantiateItem builds a fresh view, and destroyItem drops it. The page is
 * fitted into the container with the same margin and zoom arithmetic that the editor's pages use.
 */
package com.ralralio.cordova.graphicannot

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** The viewer's pages: each background with its drawing rendered over it. */
internal class ReadonlyPageAdapter(
    private val activity: FragmentActivity,
    private val scope: CoroutineScope,
    private val background: Array<Uri?>,
    private val data: Array<String?>,
    private val pageWidth: Int,
    private val pageHeight: Int,
    private val interactive: Boolean,
    private val tempDir: File
) : PagerAdapter() {
  override fun getCount() = background.size

  override fun isViewFromObject(view: View, item: Any) = view === item

  /**
   * Builds a new page every time; when data is shorter than background, the later pages get an
   * empty drawing.
   */
  override fun instantiateItem(container: ViewGroup, position: Int): Any =
      createPageView(activity, scope, background[position], data.getOrNull(position), pageWidth, pageHeight, interactive, tempDir)
          .also { container.addView(it) }

  override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

  /** Draws the drawing data over the whole view. */
  class DrawingView(context: Context, private val data: String) : View(context) {
    // The renderer keeps its parsed shapes, so the fixed data is parsed once rather than on every
    // draw.
    private val renderer = NVGRenderer()
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
      // Shapes are mapped onto the view's full size, so the drawing scales with the page.
      rect.set(0f, 0f, width.toFloat(), height.toFloat())
      renderer.render(canvas, data, rect)
    }
  }

  companion object {
    fun createPageView(activity: FragmentActivity, scope: CoroutineScope, uri: Uri?, data: String?,
                       pageWidth: Int, pageHeight: Int, interactive: Boolean, tempDir: File): FrameLayout {
      // interactive becomes the container's second constructor argument, the slot the editor fills
      // with enableScaling.
      val container = object : app.util.ScrollContainer(activity, interactive) {
        val margin = (16 * resources.displayMetrics.density).toInt()

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
          val width = MeasureSpec.getSize(widthMeasureSpec)
          val height = MeasureSpec.getSize(heightMeasureSpec)
          setMeasuredDimension(width, height)
          // Scale that fits the whole page inside the 16 dp margin, times the zoom; a 1080×1920
          // view with 42 px margins and a 600×800 page gives min(996/600, 1836/800) = 1.66.
          val fit = maxOf(0f, minOf((width - 2f * margin) / maxOf(1, pageWidth), (height - 2f * margin) / maxOf(1, pageHeight))) * getZoomLevel()
          getChildAt(0).measure(MeasureSpec.makeMeasureSpec((pageWidth * fit).toInt(), MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((pageHeight * fit).toInt(), MeasureSpec.EXACTLY))
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
          // The container's only child is the page frame added below.
          val page = getChildAt(0)
          val x = maxOf(margin, (right - left - page.measuredWidth) / 2)
          val y = maxOf(margin, (bottom - top - page.measuredHeight) / 2)
          page.layout(x, y, x + page.measuredWidth, y + page.measuredHeight)
          clampScroll()
        }
      }
      val page = FrameLayout(activity)
      val image = ResampleImageView(activity, scope, tempDir)
      page.addView(image, FrameLayout.LayoutParams(-1, -1))
      if (uri != null) image.loadScaledImage(uri, pageWidth, pageHeight)
      else page.setBackgroundColor(android.graphics.Color.WHITE)
      // Added after the image, so the drawing is drawn on top of it.
      page.addView(DrawingView(activity, data ?: ""), FrameLayout.LayoutParams(-1, -1))
      container.addView(page)
      return container
    }
  }
}
