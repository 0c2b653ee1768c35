/*
 * Fills the canvas with one colour, then paints a triangle in a second colour pointing left from
 * just past the right edge; the path is rebuilt whenever bounds change.
 */
package app.util

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class TriangleDrawable(val color: Int, paintColor: Int) : Drawable() {
    val paint: Paint = Paint().apply {
        isAntiAlias = true
        setColor(paintColor)
        style = Paint.Style.FILL
    }
    val path = Path()

    override fun draw(canvas: Canvas) {
        // Alpha and colour filter reach only the triangle's paint, not this background fill.
        canvas.drawColor(color)
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getAlpha(): Int {
        return paint.alpha
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // For bounds 0,0,30,90 the inset is 30, giving points (31,30), (31,60) and a tip at
        // (15,45).
        val inset = (bottom - top) / 3
        path.reset()
        path.moveTo(right + 1.toFloat(), top + inset.toFloat())
        path.lineTo(right + 1.toFloat(), bottom - inset.toFloat())
        path.lineTo((right - inset / 2).toFloat(), ((bottom + top) / 2).toFloat())
        path.close()
    }

    override fun setBounds(bounds: Rect) {
        // Routes through the four-int overload so the path is rebuilt either way.
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
}
