/*
 * Draws one pixel dividers on the right and bottom of each visible RecyclerView child from the
 * given drawable, and reserves that pixel in each item's offsets.
 */
package app.util

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration(val divider: Drawable): RecyclerView.ItemDecoration() {
	
	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		outRect.left = 0
		outRect.top = 0
		outRect.right = 1
		outRect.bottom = 1
	}
	
	// Draws a one pixel line along the right and bottom edge of each child
	override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		val childCount = parent.childCount
		for(childIndex in 0..childCount - 1) {
			val child = parent.getChildAt(childIndex)
			if(child != null) {
				val left = child.left
				val top = child.top
				val right = child.right
				val bottom = child.bottom
				divider.setBounds(right, top, right + 1, bottom)
				divider.draw(c)
				// The bottom line runs one pixel past right, so it also fills the corner below the
				// right line.
				divider.setBounds(left, bottom, right + 1, bottom + 1)
				divider.draw(c)
			}
		}	
	}
	
}
