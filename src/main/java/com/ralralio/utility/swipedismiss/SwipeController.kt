package com.ralralio.utility.swipedismiss

import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps at most one row of the adapter open: opening a row closes the others, and a recycled
 * layout shows the state of the position it is bound to.
 */
class SwipeController(val adapter: RecyclerView.Adapter<*>) {
    val layouts: MutableList<SwipeDismissLayout> = ArrayList()
    private var openPosition = RecyclerView.NO_POSITION

    inner class TagCallback(var position: Int) : SwipeDismissLayout.LayoutListener {
        override fun onLayout(layout: SwipeDismissLayout) {
            if (position == openPosition) layout.open(false, false) else layout.close(false, false)
        }
    }

    inner class SwipeCallback(var position: Int) : SwipeDismissLayout.SwipeListener {
        override fun onOpen(layout: SwipeDismissLayout) {
            openPosition = position
            layouts.forEach { if (it !== layout) it.close(true, false) }
        }

        override fun onClose(layout: SwipeDismissLayout) {
            if (openPosition == position) openPosition = RecyclerView.NO_POSITION
        }
    }

    class SwipeTag(val tagCallback: TagCallback, val swipeCallback: SwipeCallback)
}
