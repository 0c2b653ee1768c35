/*
 * Supplies the editor's ViewPager with one page per background, each pairing a background image
 * with an EditableDrawView bound to that page's EditStack. The stacks are all made up front, so a
 * page's edits are held even when no view exists for it. A page view, once built, is cached and
 * handed back whenever the pager asks again, and destroyItem only detaches it. PageContainer fits
 * the page into the view inside a margin, scaled by the current zoom, and centres it.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import app.listener.EditStack
import app.util.ScrollContainer
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The editor's pages: each has its own EditStack, made when the adapter is, and a PageContainer
 * made when the pager first shows it.
 */
internal class EditablePageAdapter(
    private val activity: FragmentActivity,
    private val scope: CoroutineScope,
    private val background: Array<Uri?>,
    data: Array<String?>,
    private val pageWidth: Int,
    private val pageHeight: Int,
    private val enableScaling: Boolean,
    private val state: GraphicState,
    private val tempDir: File,
    onChanged: () -> Unit,
    private val onOverride: (GraphicState?) -> Unit
) : PagerAdapter() {
  /**
   * One stack per background; when data is shorter than background, the extra stacks start with
   * null data.
   */
  val editStacks = background.indices.map { EditStack(data.getOrNull(it), onChanged) }
  /**
   * Page views cached by position; each stays null until the pager first instantiates that
   * position.
   */
  private val pages = arrayOfNulls<PageContainer>(background.size)
  /**
   * Only the pages built so far, in position order.
   */
  val pageViews: List<PageContainer> get() = pages.filterNotNull()

  /**
   * Null for an index out of range or for a page not yet instantiated.
   */
  fun getDrawView(index: Int): EditableDrawView? = pages.getOrNull(index)?.getDrawView()

  override fun getCount() = background.size

  /**
   * The page view itself is the item that instantiateItem returns.
   */
  override fun isViewFromObject(view: View, item: Any) = view === item

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    // Reuses the cached page, so the same view is added to the container again after destroyItem
    // removed it.
    val page = pages[position] ?: createPageView(activity, scope, background[position], editStacks[position],
        pageWidth, pageHeight, enableScaling, state, tempDir, onOverride).also { pages[position] = it }
    container.addView(page)
    return page
  }

  override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
    // Only detaches the view; it stays in pages with its draw view and state.
    container.removeView(item as View)
  }

  /** What the editor asks of the page on screen. */
  interface PageHost {
    fun getDrawView(): EditableDrawView?
    fun getFocusRect(): Rect?
    fun getGraphicsData(): CharSequence?
    fun getMargin(): Int
    fun getScrollView(): ScrollContainer?
    fun getZoomLevel(): Float
    fun setZoomLevel(zoomLevel: Float)
  }

  /**
   * One page: the background image with the draw view over it, fitted with a margin into the
   * container at zoom 1, larger when zoomed.
   */
  class PageContainer internal constructor(
      activity: FragmentActivity,
      scope: CoroutineScope,
      uri: Uri?,
      private val stack: EditStack,
      private val pageWidth: Int,
      private val pageHeight: Int,
      enableScaling: Boolean,
      state: GraphicState,
      tempDir: File,
      onOverride: (GraphicState?) -> Unit
  ) : ScrollContainer(activity, enableScaling), PageHost {
    /**
     * 16 dp converted to pixels, kept around the page on every side.
     */
    private val margin = (16 * resources.displayMetrics.density).toInt()
    private val page = FrameLayout(activity)
    private val drawView = EditableDrawView(activity, stack) { onOverride(it) }

    init {
      val image = ResampleImageView(activity, scope, tempDir)
      page.addView(image, FrameLayout.LayoutParams(-1, -1))
      page.addView(drawView, FrameLayout.LayoutParams(-1, -1))
      addView(page)
      // Without a background URI the page is plain white instead of an image.
      if (uri != null) image.loadScaledImage(uri, pageWidth, pageHeight)
      else page.setBackgroundColor(android.graphics.Color.WHITE)
      // The draw view starts in the editor's shared state.
      drawView.applyState(state)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      val width = MeasureSpec.getSize(widthMeasureSpec)
      val height = MeasureSpec.getSize(heightMeasureSpec)
      setMeasuredDimension(width, height)
      // The smaller ratio keeps the whole page inside the inset area; maxOf(1, …) avoids dividing
      // by a zero page size, and maxOf(fit, 0) keeps a margin larger than the view from giving a
      // negative size. A 1000×800 view with 40 px margins and a 460×920 page gives min(920/460,
      // 720/920), about 0.78.
      val fit = minOf((width - 2f * margin) / maxOf(1, pageWidth), (height - 2f * margin) / maxOf(1, pageHeight))
      val scale = maxOf(fit, 0f) * getZoomLevel()
      page.measure(MeasureSpec.makeMeasureSpec((pageWidth * scale).toInt(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec((pageHeight * scale).toInt(), MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
      // Centres a page smaller than the view; a larger page is placed at the margin, so a zoomed
      // page scrolls from its top-left edge.
      val x = maxOf(margin, (right - left - page.measuredWidth) / 2)
      val y = maxOf(margin, (bottom - top - page.measuredHeight) / 2)
      page.layout(x, y, x + page.measuredWidth, y + page.measuredHeight)
      // Runs after the page has its new place, so the scroll is clamped against the new size.
      clampScroll()
    }

    override fun getDrawView(): EditableDrawView = drawView
    override fun getFocusRect(): Rect? = drawView.focusRect
    /**
     * The drawing as the page's EditStack holds it.
     */
    override fun getGraphicsData(): CharSequence = stack.data
    override fun getMargin() = margin
    override fun getScrollView(): ScrollContainer = this
  }

  companion object {
    fun createPageView(activity: FragmentActivity, scope: CoroutineScope, uri: Uri?, stack: EditStack,
                       pageWidth: Int, pageHeight: Int, enableScaling: Boolean, state: GraphicState,
                       tempDir: File, onOverride: (GraphicState?) -> Unit): PageContainer =
        PageContainer(activity, scope, uri, stack, pageWidth, pageHeight, enableScaling, state, tempDir, onOverride)
  }
}
