/*
 * A frame that takes two-finger gestures for itself and leaves single touches to its child. It
 * intercepts once a second pointer is down. Each move then pans by the change in the fingers'
 * midpoint and, when enabled, scales the zoom by the change in their distance, keeping the scroll
 * inside the child.
 */
package app.util

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.hypot

/**
 * Holds one child, its content, at a zoom level: two fingers pan and, when zooming is enabled,
 * pinch; one finger goes to the content.
 */
open class ScrollContainer(context: Context, private val zoomEnabled: Boolean) : FrameLayout(context) {
  private var zoom = 1f
  private var lastX = 0f
  private var lastY = 0f
  private var lastSpan = 0f

  open fun getZoomLevel() = zoom

  /**
   * Clamped to 1..MAX_ZOOM; for example, 6 becomes 5 and 0.5 becomes 1.
   */
  open fun setZoomLevel(zoomLevel: Float) {
    zoom = zoomLevel.coerceIn(1f, MAX_ZOOM)
    requestLayout()
  }

  override fun onInterceptTouchEvent(event: MotionEvent) = event.pointerCount > 1

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.pointerCount < 2) return true
    val x = (event.getX(0) + event.getX(1)) / 2
    val y = (event.getY(0) + event.getY(1)) / 2
    val span = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
    if (event.actionMasked == MotionEvent.ACTION_MOVE) {
      // lastSpan is 0 until the first two-finger event, and checking it avoids a division by zero.
      // For example, a span of 200 after 100 doubles the zoom.
      if (zoomEnabled && lastSpan > 0f) setZoomLevel(zoom * span / lastSpan)
      scrollBy((lastX - x).toInt(), (lastY - y).toInt())
      clampScroll()
    }
    lastX = x
    lastY = y
    lastSpan = span
    return true
  }

  protected fun clampScroll() {
    val child = if (childCount > 0) getChildAt(0) else return
    // The farthest scroll is the child's right edge plus its left offset, minus this width. Taking
    // the max with 0 keeps content smaller than the frame at the origin.
    val maxX = maxOf(0, child.right + child.left - width)
    val maxY = maxOf(0, child.bottom + child.top - height)
    scrollTo(scrollX.coerceIn(0, maxX), scrollY.coerceIn(0, maxY))
  }

  companion object {
    const val MAX_ZOOM = 5f
  }
}
