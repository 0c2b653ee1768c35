/*
 * Lets a row's top child slide left to show the child beneath it, as far as the lower child's
 * width. onInterceptTouchEvent and onTouchEvent take over a horizontal move once it passes the
 * touch slop. The top child follows the finger, and on release it settles open or closed depending
 * on whether it moved past half the range. open and close move it directly and tell swipeListeners
 * when the status changes. listeners hear every layout pass, so an owner can restore the state a
 * recycled row should show.
 */
package com.ralralio.utility.swipedismiss

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A row of two layers: the first child (low layer, e.g. a delete button at the right) is revealed
 * when the second child (high layer) is dragged to the left. A tap goes to [callbacks].
 */
class SwipeDismissLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Middle is set only while a finger drags the row.
     */
    enum class Status { Open, Middle, Close }

    interface LayoutListener {
        fun onLayout(layout: SwipeDismissLayout)
    }

    interface SwipeListener {
        fun onOpen(layout: SwipeDismissLayout)
        fun onClose(layout: SwipeDismissLayout)
    }

    val callbacks: MutableList<SwipeDismissListener> = ArrayList()
    val listeners: MutableList<LayoutListener> = ArrayList()
    var swipeListeners: MutableList<SwipeListener>? = null

    var openStatus = Status.Close
        private set
    private var swipeEnabled = true
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var dragging = false
    private var dragBase = 0f

    /**
     * Without a second child there is nothing to drag, and open, close and dragging do nothing.
     */
    private val highLayer: View? get() = if (childCount > 1) getChildAt(1) else null
    /**
     * The range is the lower child's width, which is 0 before layout.
     */
    private val dragRange: Int get() = if (childCount > 0) getChildAt(0).width else 0

    init {
        // A tap is offered to callbacks in order until one returns true.
        super.setOnClickListener { callbacks.any { it.onSwipeDismiss(this) } }
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    fun open(smooth: Boolean, notify: Boolean) = moveTo(-dragRange.toFloat(), Status.Open, smooth, notify)

    fun close(smooth: Boolean, notify: Boolean) = moveTo(0f, Status.Close, smooth, notify)

    private fun moveTo(x: Float, status: Status, smooth: Boolean, notify: Boolean) {
        val layer = highLayer ?: return
        if (smooth) layer.animate().translationX(x) else layer.translationX = x
        // swipeListeners hear only real status changes, and only when notify is set.
        val changed = openStatus != status
        openStatus = status
        if (notify && changed) swipeListeners?.forEach {
            if (status == Status.Open) it.onOpen(this) else it.onClose(this)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        listeners.forEach { it.onLayout(this) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                dragging = false
                // The drag starts from where the row rests: -range when open, 0 otherwise.
                dragBase = if (openStatus == Status.Open) -dragRange.toFloat() else 0f
            }
            MotionEvent.ACTION_MOVE -> if (abs(ev.x - downX) > touchSlop) {
                dragging = true
                // Once the row is dragging, the parent list cannot take the gesture back.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) {
            // Taps and small moves go to FrameLayout, so click handling still works.
            if (!swipeEnabled || ev.actionMasked != MotionEvent.ACTION_MOVE || abs(ev.x - downX) <= touchSlop) {
                return super.onTouchEvent(ev)
            }
            dragging = true
            parent?.requestDisallowInterceptTouchEvent(true)
            // The press under way gets a cancel, so a drag does not also end as a tap.
            val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
            super.onTouchEvent(cancel)
            cancel.recycle()
        }
        val layer = highLayer ?: return false
        val base = dragBase
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Example: range 200, open base -200, finger 50 px to the right gives -150; the
                // result is clamped to -200..0.
                layer.translationX = (base + ev.x - downX).coerceIn(-dragRange.toFloat(), 0f)
                openStatus = Status.Middle
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // The status is reset to where the drag began, so moveTo reports a change only if
                // the row ends in the other state.
                openStatus = if (base == 0f) Status.Close else Status.Open
                // More than half the range hidden opens it: with range 200, a translation of -101
                // opens and -100 closes.
                if (-layer.translationX > dragRange / 2) open(true, true) else close(true, true)
            }
        }
        return true
    }
}
