/*
 * A full-size page surface sits at the bottom of this RelativeLayout, with media views placed over
 * the page area on top of it, and touches are routed to hotspots, single taps and double taps. The
 * surface reports its page rectangle through a listener. That rectangle is kept in pageRect and
 * drives hit tests, tactile zones and the placement of every media view. Touches over a media view
 * are left to that view. Other presses are tested against the surface hotspots and are also fed to
 * a GestureDetector, which reports taps to the PageActionListener. Search highlights and bookmark
 * flags go to the surface, while media views are paused, resumed and removed in two steps.
 */
package com.ralralio.pdfview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.RectF
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.util.BaseActivity
import app.viewer.PageSurfaceView
import app.viewer.SurrogatePageView
import com.ralralio.media.Hyperlink
import com.ralralio.media.MediaHotspot
import com.ralralio.media.MediaHotspotView
import com.ralralio.nbkdoc.HotspotPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.links.Hotspot
import app.links.PageLink
import playback.UriChecks
import search.HighlightResult
import search.SearchResult
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Page display with embedded interactive content.
 * Overlays Interactive content on top of [PageSurfaceView].
 * Provides single and double tap detection.
 */
@SuppressLint("ViewConstructor")
class IBKPageView(
    context: Context,
    private var scopeRef: WeakReference<CoroutineScope>,
    val pages: Array<HotspotPage?>,
    val surface: PageSurfaceView,
    private val zoom: Float
) : RelativeLayout(context), PageView {
    val view: ViewGroup get() = this
    /**
     * The running blink started by flashSearchResult; it is cancelled before a new blink starts.
     */
    var flashJob: Job? = null
    private var blockScroll = false

    /**
     * Re-lays every media view whenever the surface reports a new page rectangle.
     */
    init {
        // Keep embedded content aligned when the surface content rect changes.
        surface.pageRectChangeListener = { rect ->
            pageRect.set(rect)
            for (mediaView in embeddedViews) {
                val scaledRect = mediaView.scaleToPage(rect)
                val params = mediaView.layoutParams as LayoutParams
                // Margins are floored and sizes rounded up so the view covers the whole scaled
                // area, e.g. left 10.6 and width 20.2 give margin 10 and width 21.
                params.leftMargin = floor(scaledRect.left).toInt()
                params.topMargin = floor(scaledRect.top).toInt()
                params.width = ceil(scaledRect.width()).toInt()
                params.height = ceil(scaledRect.height()).toInt()
                // Assigning layoutParams again makes the layout pick up the changed margins.
                mediaView.layoutParams = params
            }
        }
        // -1 is MATCH_PARENT; the surface is the first child, so media views added later draw
        // above it.
        addView(surface, LayoutParams(-1, -1))
    }
    /**
     * The surface's own zoom level multiplied by the fixed zoom given at construction.
     */
    val currentZoom get() = surface.getCurrentZoomLevel() * zoom
    private var pageActionListener: PageActionListener? = null
    fun getPageActionListener(): PageActionListener? = pageActionListener
    override fun setPageActionListener(listener: PageActionListener?) { pageActionListener = listener }
    /**
     * Set by requestRemoval and consumed by the next flushPendingRemovals.
     */
    private var removalRequested = false

    fun setBlockScroll(b: Boolean) { blockScroll = b }

    // A blocked page reports that it can scroll, so the pager does not take the gesture.
    override fun canScrollPage(direction: Int): Boolean {
        if (blockScroll) return true
        // Once cached, the answer is returned for either direction until the surface resets it.
        surface.cachedCanScroll?.let { return it }
        if (direction > 0) {
            // A page can scroll this way only if its left edge is more than half a pixel off
            // screen; -0.3 counts as not scrollable. Direction 0 caches nothing and returns false.
            surface.cachedCanScroll = surface.pageViewRect.left < -0.5
        } else if (direction < 0) {
            surface.cachedCanScroll = surface.pageViewRect.right > surface.width + 0.5
        }
        return surface.cachedCanScroll == true
    }

    override fun requestRemoval() { removalRequested = true }

    override fun flushPendingRemovals() {
        if (removalRequested) {
            removalRequested = false
            // Iterates over a copy, because the pending action added in showEmbeddedContent
            // removes the view from embeddedViews.
            for (child in embeddedViews.toList()) {
                child.runPendingActions()
                embeddedViews.remove(child)
            }
        }
    }

    /**
     * Returns a new copy, so callers cannot change the surface's rectangle.
     */
    override val pageRectOnScreen: RectF
        get() = RectF().also { it.set(surface.pageViewRect) }

    override val pageLink: Hyperlink
        get() = PageLink(pages[0]?.left ?: -1)

    /**
     * For a spread, there is one surrogate per present page, with true marking the first page; the
     * list is empty if both are null.
     */
    override val surrogates: List<PageView>
        get() = if (pages.size > 1)
            listOfNotNull(
                if (pages[0] != null) SurrogatePageView(
                    this, pages[0]!!, true
                )
                else null,
                if (pages[1] != null) SurrogatePageView(
                    this, pages[1]!!, false
                )
                else null
            )
        else listOf(this)

    /**
     * Picks a half by the page rectangle's centre, e.g. with a rect from 0 to 1000, x = 400 gives
     * pages[0]. It returns null if that half has no page.
     */
    fun getPageAt(x: Float): PageView? = if (pages.size > 1) {
        val centerX = (pageRect.left + pageRect.right) * 0.5
        if (x < centerX) pages[0]?.let { SurrogatePageView(this, it, true) } else pages[1]?.let {
            SurrogatePageView(this, it, false)
        }
    } else this

    override fun isBookmarked(): Boolean {
        // Only the first page's flag counts for a spread.
        return pages[0]?.active == true
    }

    override fun setBookmarked(bookmark: Boolean) {
        pages[0]?.active = bookmark
        updatePageFlags()
    }

    fun updatePageFlags() {
        when (pages.size) {
            // A single page sends false for the second flag.
            1 -> surface.updateBookmarkState(pages[0]?.active == true, false)
            else -> surface.updateBookmarkState(
                pages[0]?.active == true,
                pages[1]?.active == true
            )
        }
    }

    override fun pause() {
        // Skipping views already in pausedViews keeps repeated pauses from releasing a view twice.
        for (child in embeddedViews.filter { m -> m.isInteractive && m !in pausedViews }) {
            child.release()
            pausedViews.add(child)
        }
    }

    override fun resumeEmbeds() {
        // Each paused view is updated again, and then the list is emptied.
        for (child in pausedViews) {
            child.update()
        }
        pausedViews.clear()
    }

    private val pausedViews = ArrayList<MediaHotspotView>()

    override fun showSearchResults(results: List<SearchResult>) {
        if (results.isNotEmpty()) {
            val firstLink = results[0].link
            // Results are shown only when the first result links to a page.
            if (firstLink is PageLink) {
                val rects = ArrayList<RectF>()
                val links = ArrayList<Hyperlink>()
                val highlightResults = results.mapNotNull { it as? HighlightResult }
                // One link is stored per rectangle, so an index into searchResults matches the
                // highlight index that flashSearchResult passes to the surface.
                for (result in highlightResults) {
                    for (rect in result.rects) {
                        rects.add(RectF(rect))
                        links.add(result.link)
                    }
                }
                // This marks the second page of a spread as the target when its left equals the
                // first link's page index.
                val innerPage = pages.size > 1 && pages[1]?.left == firstLink.pageIndex
                surface.setHighlightRects(rects, innerPage)
                // Results are appended, and only clearSearchResults empties the list.
                links.toCollection(searchResults)
            }
        }
    }

    override fun clearSearchResults() {
        surface.clearHighlights()
        searchResults.clear()
    }

    private val searchResults = ArrayList<Hyperlink>()
    override fun flashSearchResult(searchResultLink: Hyperlink) {
        if (searchResults.isNotEmpty()) {
            flashJob?.cancel()
            // Matching is by identity, so the same link instance given to showSearchResults is
            // needed. A link with several rects flashes its first one.
            val index = searchResults.indexOfFirst { it === searchResultLink }
            // If the scope is gone, nothing starts and flashJob becomes null.
            if (index >= 0) flashJob = scopeRef.get()?.launch {
                // Turns the highlight on and off twice: on at 0 and 600 ms, off at 300 and 900 ms.
                repeat(4) { i ->
                    surface.setSpecialHighlight(if (i % 2 == 0) index else -1)
                    delay(300L)
                }
            }
        }
    }

    override fun endSearch() {
        surface.showPage()
    }

    private val pageRect = RectF()
    private val embeddedViews = ArrayList<MediaHotspotView>()
    override fun showEmbeddedContent(bundleId: String, documentOwner: String, link: Hyperlink) {
        val host = context
        // Media is created only for hotspot links when the context is a BaseActivity.
        if (link is Hotspot && host is BaseActivity) {
            UriChecks.createMediaView(
                host,
                host,
                bundleId,
                documentOwner,
                link as MediaHotspot
            )?.let { mediaView ->
                val scaledRect = mediaView.scaleToPage(pageRect)
                // The view is placed from the current pageRect, using the same floor and ceiling
                // rounding as the rect listener.
                addView(
                    mediaView,
                    LayoutParams(ceil(scaledRect.width()).toInt(), ceil(scaledRect.height()).toInt())
                        .apply {
                            leftMargin = floor(scaledRect.left).toInt()
                            topMargin = floor(scaledRect.top).toInt()
                            bottomMargin = Int.MIN_VALUE
                            rightMargin = Int.MIN_VALUE
                        })
                embeddedViews.add(mediaView)
                // This action removes the view from both the list and the layout when its pending
                // actions run.
                mediaView.pendingActions.add { p ->
                    embeddedViews.remove(p)
                    removeView(p)
                }
                // Converts view-local tap coordinates to this view's coordinates using the offset
                // computed here.
                mediaView.addTapHandler { x, y ->
                    dispatchTapAt(this, x + scaledRect.left, y + scaledRect.top)
                }
                mediaView.update()
            }
        }
    }

    override fun releaseSurface() {
        surface.hidePage()
    }

    override fun destroy() {
        for (child in embeddedViews) {
            // The removal actions are dropped first so the loop can walk embeddedViews without it
            // changing; views are removed directly instead.
            child.pendingActions.clear()
            child.runPendingActions()
            removeView(child)
        }
        embeddedViews.clear()
        removeView(surface)
    }

    fun getTactileZoneAt(x: Float, y: Float): PageView.TactileZone {
        return if (pageRect.contains(x, y)) {
            val px = resources.displayMetrics
            // The margin is a tenth of the smaller display side, e.g. 108 px on a 1080x1920
            // screen. It splits pageRect into a 3x3 grid of zones.
            val marginSize: Float = 0.1f * min(px.widthPixels, px.heightPixels)
            val marginLeft = pageRect.left + marginSize
            val marginRight = pageRect.right - marginSize
            val marginTop = pageRect.top + marginSize
            val marginBottom = pageRect.bottom - marginSize
            if (x < marginLeft) {
                if (y < marginTop) PageView.TactileZone.TOP_LEFT_CORNER
                else if (y > marginBottom) PageView.TactileZone.BOTTOM_LEFT_CORNER
                else PageView.TactileZone.LEFT_MARGIN
            } else if (x > marginRight) {
                if (y < marginTop) PageView.TactileZone.TOP_RIGHT_CORNER
                else if (y > marginBottom) PageView.TactileZone.BOTTOM_RIGHT_CORNER
                else PageView.TactileZone.RIGHT_MARGIN
            } else {
                if (y < marginTop) PageView.TactileZone.TOP_MARGIN
                else if (y > marginBottom) PageView.TactileZone.BOTTOM_MARGIN
                else PageView.TactileZone.MIDDLE_RECT
            }
        } else {
            PageView.TactileZone.OUTSIDE_PAGE
        }
    }

    private var touchDownX = 0f
    private var touchDownY = 0f
    private var activeHotspot: Hotspot? = null

    private val tapTimeoutMs = 200L
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // always allow embedded content to handle touch events
        val eventX = event.x
        val eventY = event.y
        // Touches inside a media view's bounds skip the hotspot handling and the gesture detector.
        if (embeddedViews.any { m ->
                eventX >= m.left && eventX <= m.right && eventY >= m.top && eventY <= m.bottom
            }) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = eventX
                touchDownY = eventY
                // Hotspot bounds use page-relative 0..1 coordinates, e.g. a left of 100, a width
                // of 800 and x = 500 give 0.5.
                val normalizedX = (eventX - pageRect.left) / pageRect.width()
                val normalizedY = (eventY - pageRect.top) / pageRect.height()
                surface.hotspots.find { it.bounds.contains(normalizedX, normalizedY) }.let {
                    if (it == null) {
                        gestureDetector.onTouchEvent(event)
                        // Returns here so the down event is not fed to the detector a second time.
                        return false
                    } else {
                        activeHotspot = it
                        // The hotspot is highlighted only once the press has lasted tapTimeoutMs.
                        // A down handled 50 ms late waits another 150 ms.
                        val timePassed =
                            SystemClock.uptimeMillis() - event.eventTime

                        if (timePassed >= tapTimeoutMs) surface.setActiveHotspot(activeHotspot)
                        else
                            scopeRef.get()?.let { scope: CoroutineScope ->
                                scope.launch {
                                    delay(tapTimeoutMs - timePassed)
                                    // The delayed highlight is skipped if the press has since
                                    // moved, been cancelled or been released.
                                    activeHotspot?.let { hotspot ->
                                        surface.setActiveHotspot(
                                            hotspot
                                        )
                                    }

                                }
                            }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (activeHotspot != null) {
                    val density = resources.displayMetrics.density
                    // A 5 dp tolerance, e.g. 15 px at density 3.
                    val moveTolerance = 5f * density
                    if (abs(eventX - touchDownX) > moveTolerance ||
                        abs(eventY - touchDownY) > moveTolerance) {
                        activeHotspot = null
                        surface.setActiveHotspot(null)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // A hotspot still active at release is fired, and returning true intercepts the
                // event before the gesture detector sees it.
                activeHotspot?.let {
                    activeHotspot = null
                    surface.setActiveHotspot(null)
                    // A press that neither moved nor was cancelled fires the hotspot and consumes
                    // the event.
                    pageActionListener?.onHotspotTapped(it, this)
                    return true
                }
            }

            // A second finger also cancels the pending hotspot press.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                if (activeHotspot != null) {
                    activeHotspot = null
                    surface.setActiveHotspot(null)
                }
            }
        }

        gestureDetector.onTouchEvent(event)
        return false
    }

    /**
     * The same listener is set as the double-tap listener, so a single tap is confirmed only after
     * a double tap is ruled out.
     */
    private val gestureDetector = object : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent): Boolean {
            activeHotspot = null
            surface.setActiveHotspot(null)
            val targetPage = getPageAt(e.x)
            // The surface handles the double tap itself unless a listener returns true.
            if (pageActionListener?.onPageDoubleTapped(
                    targetPage,
                    this@IBKPageView,
                    Point(e.x.roundToInt(), e.y.roundToInt()),
                    getTactileZoneAt(e.x, e.y)
                ) != true) surface.handleDoubleTap(e.x, e.y)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            activeHotspot = null
            surface.setActiveHotspot(null)
            // Uses the same dispatch path as taps from media views.
            dispatchTapAt(this@IBKPageView, e.x, e.y)
            return true
        }
    }.let { listener ->
        GestureDetector(context, listener).apply {
            setOnDoubleTapListener(listener)
        }
    }

    companion object {
        /**
         * Does nothing without a listener. The location is relative to the chosen page's
         * rectangle, e.g. x = 700 with a left of 500 gives 200, while the zone comes from the
         * whole pageRect.
         */
        fun dispatchTapAt(view: IBKPageView, x: Float, y: Float) {
            view.pageActionListener?.let { listener ->
                val page = view.getPageAt(x)
                val point: Point
                val zone: PageView.TactileZone
                if (page != null) {
                    val pageRectOnScreen = page.pageRectOnScreen
                    point = Point(
                        (x - pageRectOnScreen.left).roundToInt(),
                        (y - pageRectOnScreen.top).roundToInt()
                    )
                    zone = view.getTactileZoneAt(x, y)
                } else {
                    // With no page on that half, raw coordinates are sent with OUTSIDE_PAGE.
                    point = Point(x.roundToInt(), y.roundToInt())
                    zone = PageView.TactileZone.OUTSIDE_PAGE
                }
                listener.onPageTapped(page, view, point, zone)
            }
        }
    }
}
