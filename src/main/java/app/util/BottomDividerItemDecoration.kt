/*
 * Draws a one-pixel line under each attached RecyclerView child with the given drawable, and
 * reserves one pixel below every item for it.
 */
package app.util

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BottomDividerItemDecoration constructor(val divider: Drawable) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = 0
        outRect.top = 0
        outRect.right = 0
        // Matches the one-pixel height of the bounds set in onDraw.
        outRect.bottom = 1
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var view: View?
        var left: Int
        var right: Int
        var top: Int
        val childCount = parent.childCount
        var i = 0
        while (i < childCount) {
            view = parent.getChildAt(i)
            if (view != null) {
                left = view.left
                right = view.right
                top = view.bottom
                // For a child with left 0, right 100 and bottom 50, the bounds are 0,50 to 101,51,
                // one pixel past the right edge.
                divider.setBounds(left, top, right + 1, top + 1)
                divider.draw(canvas)
            }
            i++
        }
    }
}
