/*
 * Shows one page or a side-by-side spread on a PDFSurfaceView and adds hotspots, search
 * highlights, drag scrolling and pinch zoom. Each constructor applies the page style, sets
 * thumbnail paths, hands hotspot polygons and bookmark flags to the base class, and creates the
 * scale detector last. A spread lays both pages on a unit square where they meet at x = 0.5, and
 * hotspots and highlights are mapped onto that layout. Drags arrive through onTouchEvent and
 * pinches through PinchZoomListener, and both set dragging. At the end of a gesture,
 * adjustAndRefresh runs and then onViewMatrixSettled, which clears cachedCanScroll and reports the
 * page rect to the listener.
 */
package app.viewer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import app.common.CoroutineHelpers
import app.links.Hotspot
import com.ralralio.nbkdoc.HotspotPage
import com.ralralio.pdfengine.PDFSurfaceView
import java.io.File
import java.util.Locale
import kotlin.math.max

/**
 * Custom page view class that provides support for highlighting,
 * touch scrolling and pinch zoom.
 */
@SuppressLint("ViewConstructor")
class PageSurfaceView : PDFSurfaceView {

    /**
     * In a spread this holds the right page's hotspots followed by the left page's, already mapped
     * to spread coordinates; setActiveHotspot takes its index from this list.
     */
    val hotspots: List<Hotspot>
    private val scaleDetector: ScaleGestureDetector
    /**
     * -1 while no pointer is being tracked.
     */
    private var activePointerId = -1
    private var multiTouch: Boolean? = null
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Shared with PinchZoomListener; it becomes true once a drag or pinch has moved the view in
     * the current gesture.
     */
    var dragging = false
    /**
     * Grows with each setHighlightRects call until clearHighlights empties it.
     */
    private val highlights: MutableList<RectF> = ArrayList()

    /**
     * Aspect ratios of the two pages (spread only).
     * [left width, left height, right width, right height]
     */
    private val pageRatios: FloatArray?

    var pageRectChangeListener: ((RectF) -> Unit)? = null

    /** Whether the page can scroll in the direction the pager asked first; null until asked. */
    var cachedCanScroll: Boolean? = null

    /**
     * At least one page must be non-null or this throws. The style comes from the left page if
     * present, otherwise from the right.
     */
    constructor(context: Context, root: File?, left: HotspotPage?, right: HotspotPage?) :
            super(context, left, right, 4f) {

        // Set up view layout
        val alignRef: HotspotPage = left ?: right ?: throw NullPointerException("At least left or right page must be non-null")
        applyStyle(context, alignRef.top, alignRef.bottom, alignRef.right)

        // Load thumbnails from the thumbnail directory (if available)
        if (CoroutineHelpers.canLoadThumbnails(context)) {
            // Thumbnail names use each page's left value; e.g. 7 gives page_00007.jpg in root's
            // __thumb folder.
            val leftPath = left?.let {
                File(File(root, "__thumb"),
                    String.format(Locale.US, "page_%05d.jpg", it.left))
                    .absolutePath
            }
            val rightPath = right?.let {
                File(File(root, "__thumb"),
                    String.format(Locale.US, "page_%05d.jpg", it.left))
                    .absolutePath
            }
            leftPreviewPath = leftPath
            rightPreviewPath = rightPath
        }

        // Page crop boxes
        val left1 = left?.cropBoxRect ?: RectF()
        val right1 = right?.cropBoxRect ?: RectF()

        // Compute page aspect ratios
        val combinedWidth = max(left1.width(), right1.width()) * 2f
        // The spread is twice as wide as the wider page and as tall as the taller one; e.g. left
        // 600x800 and right 500x800 give ratios 0.5, 1 for the left and about 0.417, 1 for the
        // right.
        val combinedHeight = max(left1.height(), right1.height())
        val aspectLeftW = left1.width() / combinedWidth
        val aspectLeftH = left1.height() / combinedHeight
        val aspectRightW = right1.width() / combinedWidth
        val aspectRightH = right1.height() / combinedHeight

        pageRatios = floatArrayOf(aspectLeftW, aspectLeftH, aspectRightW, aspectRightH)

        val hLeft = left?.hotspots?.value?.toMutableList() ?: mutableListOf()
        val hRight = right?.hotspots?.value?.toMutableList() ?: mutableListOf()

        if (hLeft.isEmpty() && hRight.isEmpty()) {
            hotspots = emptyList()
        } else {
            // The crop rects are reused as layout rects: the left page ends at the spine x = 0.5,
            // the right page starts there, and each is centred vertically. With the ratios above,
            // left becomes (0, 0, 0.5, 1) and right becomes (0.5, 0, 0.917, 1).
            left1.set(0f, 0f, aspectLeftW, aspectLeftH)
            left1.offset(.5f - aspectLeftW, .5f - aspectLeftH * .5f)
            right1.set(0f, 0f, aspectRightW, aspectRightH)
            right1.offset(.5f, .5f - aspectRightH * .5f)

            // Convert hotspot polygons for left page to page coordinates
            val rectFrom = RectF(0f, 0f, 1f, 1f)
            // Hotspot coordinates are treated as fractions of their own page, so the unit square
            // is stretched onto each page's rect; FILL scales x and y independently.
            val transform = Matrix()
            transform.setRectToRect(rectFrom, left1, Matrix.ScaleToFit.FILL)
            for (i in hLeft.indices) {
                hLeft[i] = hLeft[i].transform(transform)
            }

            // Convert hotspot polygons for right page to page coordinates
            transform.reset()
            transform.setRectToRect(rectFrom, right1, Matrix.ScaleToFit.FILL)
            for (i in hRight.indices) {
                hRight[i] = hRight[i].transform(transform)
            }

            // Collect hotspots of both pages on this view
            hotspots = hRight + hLeft
            updateHotspots(
                hLeft.map { it.toPolygon() },
                hRight.map { it.toPolygon() }
            )
        }

        // Bookmark flags follow each page's active value, and a missing page counts as not
        // bookmarked.
        updateBookmarkState(left?.active == true, right?.active == true)

        scaleDetector = ScaleGestureDetector(context, PinchZoomListener(this))
    }

    /**
     * In the single-page form, no thumbnail is set when root is null, and hotspots are kept in
     * page coordinates without any mapping.
     */
    constructor(context: Context, root: File?, page: HotspotPage, viewerMode: Boolean) :
            super(context, page, viewerMode, 4f) {
        applyStyle(context, page.top, page.bottom, page.right)

        // Load thumbnail from the thumbnail directory (if available)
        if (CoroutineHelpers.canLoadThumbnails(context) && root != null) {
            leftPreviewPath = File(File(root, "__thumb"),
                String.format(Locale.US, "page_%05d.jpg", page.left)).absolutePath
            rightPreviewPath = null
        }

        hotspots = page.hotspots.value
        updateHotspots(
            hotspots.map { it.toPolygon() },
            listOf()
        )

        updateBookmarkState(page.active, false)

        // A null ratio array tells setHighlightRects to add rects without transforming them.
        pageRatios = null

        scaleDetector = ScaleGestureDetector(context, PinchZoomListener(this))
    }

    /**
     * Any change to the view matrix invalidates the cached scroll answer, so it is cleared before
     * the listener hears of the new page rect.
     */
    override fun onViewMatrixSettled() {
        cachedCanScroll = null
        pageRectChangeListener?.invoke(pageViewRect)
    }

    /**
     * Sets side-dependent highlights for display with the page; required for spread view.
     */
    fun setHighlightRects(rects: ArrayList<RectF>, rightSide: Boolean) {
        // Correct the highlight coordinates for spread view if necessary
        if (pageRatios != null) {
            // mapRect changes the caller's rects in place. E.g. with right ratios 0.417 and 1, the
            // target is (0.5, 0, 0.917, 1), and a rect (0, 0, 1, 0.1) becomes (0.5, 0, 0.917,
            // 0.1).
            val rectFrom = RectF(0f, 0f, 1f, 1f)
            if (rightSide) {
                val rightPage = RectF(0f, 0f, pageRatios[2], pageRatios[3])
                rightPage.offset(.5f, .5f - pageRatios[3] * .5f)

                // Transform search results to container view coordinates
                val transform = Matrix()
                transform.setRectToRect(rectFrom, rightPage, Matrix.ScaleToFit.FILL)
                for (rect in rects)
                    transform.mapRect(rect)
                // Rects are appended, so highlights for both sides can coexist until
                // clearHighlights.
                rects.toCollection(highlights)
            } else {
                val leftPage = RectF(0f, 0f, pageRatios[0], pageRatios[1])
                leftPage.offset(.5f - pageRatios[0], .5f - pageRatios[1] * .5f)

                // Transform search results to container view coordinates
                val transform = Matrix()
                transform.setRectToRect(rectFrom, leftPage, Matrix.ScaleToFit.FILL)
                for (rect in rects)
                    transform.mapRect(rect)
                rects.toCollection(highlights)
            }
        } else {
            rects.toCollection(highlights)
        }

        super.setHighlights(highlights)
    }

    fun clearHighlights() {
        highlights.clear()
        super.setHighlights(highlights)
    }

    /**
     * Every event reaches the scale detector first. The method always returns true, so this view
     * keeps receiving the whole gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {

        // Feed the event to the pinch-zoom detector first
        scaleDetector.onTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cachedCanScroll = null
                lastTouchX = ev.x
                lastTouchY = ev.y
                activePointerId = ev.getPointerId(0)
                dragging = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                multiTouch = true
            }
            // The view is settled only if this gesture actually moved it, and the listener is told
            // only when adjustAndRefresh reports a change.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    if (adjustAndRefresh())
                        onViewMatrixSettled()
                }
                activePointerId = -1
                multiTouch = null
                dragging = false
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Infix and/shr share one precedence and apply left to right, which yields the
                // index of the pointer going up.
                val pointerIndex = ev.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
                val pointerId = ev.getPointerId(pointerIndex)
                if (pointerId == activePointerId) {
                    // Switch over to a second active pointer
                    val downInd = if (pointerIndex == 0) 1 else 0
                    // Tracking moves to the other of the first two pointers and takes its
                    // position, so the next move does not jump.
                    lastTouchX = ev.getX(downInd)
                    lastTouchY = ev.getY(downInd)
                    activePointerId = ev.getPointerId(downInd)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (activePointerId != -1) {
                    val pointerIndex = ev.findPointerIndex(activePointerId)
                    val x = ev.getX(pointerIndex)
                    val y = ev.getY(pointerIndex)
                    // Single-finger drag scrolls the page
                    if (ev.pointerCount == 1 && (x != lastTouchX || y != lastTouchY) && applyScroll(x - lastTouchX, y - lastTouchY)) {
                        dragging = true
                        onViewMatrixSettled()
                    }
                    // The last position is updated on every move, even with several pointers down,
                    // so a later single-finger drag starts from where the finger actually is.
                    lastTouchX = x
                    lastTouchY = y
                }
            }
        }

        return true
    }

    /**
     * A hotspot not in hotspots gives -1 from indexOf, the same as null.
     */
    fun setActiveHotspot(hotspot: Hotspot?) {
        setActiveHotspot(if (hotspot != null) hotspots.indexOf(hotspot) else -1)
    }

    fun setSpecialHighlight(index: Int) {
        super.setActiveHighlight(index)
    }

    /**
     * Calls super's version and then onViewMatrixSettled, so the page rect listener
     * learns about the new surface size.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        super.surfaceChanged(holder, format, width, height)
        onViewMatrixSettled()
    }

}
