/*
 * Draws a drawable in a size-by-size square centered on a point, with the point truncated to whole
 * pixels.
 */
package geometry

import android.graphics.Canvas
import android.graphics.drawable.Drawable

object DrawableHelper {
    fun drawCentered(canvas: Canvas, drawable: Drawable, size: Int, aX: Float, aY: Float) {
        val left = aX.toInt() - size / 2
        val top = aY.toInt() - size / 2
        val right = left + size
        val bottom = top + size

        drawable.setBounds(left, top, right, bottom)
        drawable.draw(canvas)
    }
}
