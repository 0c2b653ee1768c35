/*
 * Small drawing helpers: bounds of point arrays, a segment crossing test, Matrix point mapping, a
 * Canvas save-transform-restore wrapper and number-to-text formatting for widths and coordinates.
 * Each function stands alone, and the aliases run the same code under another name.
 */
package util

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import app.listener.Vec2
import kotlin.math.roundToInt

/** Smallest rect holding the x,y pairs of points. */
fun boundsOf(points: FloatArray): RectF {
  // The rect starts inverted so the first point sets every side; with no points it stays inverted,
  // with left greater than right.
  val r = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
  // Stepping by pairs up to size - 1 skips a trailing unpaired value.
  for (i in 0 until points.size - 1 step 2) {
    val x = points[i]
    val y = points[i + 1]
    if (x < r.left) r.left = x
    if (x > r.right) r.right = x
    if (y < r.top) r.top = y
    if (y > r.bottom) r.bottom = y
  }
  return r
}

/** Whether segment (x0,y0)-(x1,y1) crosses segment (x2,y2)-(x3,y3). */
fun intersectionPoint(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Boolean {
  val d = (x1 - x0) * (y3 - y2) - (y1 - y0) * (x3 - x2)
  if (d == 0f) return false
  // t and u are the fractions along each segment where the two lines meet, and both must lie in
  // 0..1, ends included. For (0,0)-(2,2) and (0,2)-(2,0): d is -8 and t and u are both 0.5, so the
  // segments cross. Parallel or collinear segments, where d is 0, never count.
  val t = ((x2 - x0) * (y3 - y2) - (y2 - y0) * (x3 - x2)) / d
  val u = ((x2 - x0) * (y1 - y0) - (y2 - y0) * (x1 - x0)) / d
  return t in 0f..1f && u in 0f..1f
}

fun Matrix.mapPoint(point: Vec2): Vec2 {
  val p = floatArrayOf(point.x, point.y)
  mapPoints(p)
  return Vec2(p[0], p[1])
}

fun Matrix.transformPoint(point: Vec2) = mapPoint(point)

fun Float.mapRadius(matrix: Matrix) = matrix.mapRadius(this)

inline fun Canvas.withTransform(matrix: Matrix, block: Canvas.() -> Unit) {
  // restoreToCount in finally undoes the concat even if block throws.
  val count = save()
  try {
    concat(matrix)
    block()
  } finally {
    restoreToCount(count)
  }
}

/** A number with at most two decimals, without trailing zeros: 12.5, 3, -0.25. */
fun formatNumber(value: Float): String {
  // 0.104 rounds to 10 hundredths, which is not a whole number, so it prints as 0.1. trimEnd runs
  // only when there is a fractional part, so a whole value such as 10 keeps its zero.
  val hundredths = (value * 100).roundToInt()
  return if (hundredths % 100 == 0) (hundredths / 100).toString()
  else (hundredths / 100f).toString().trimEnd('0')
}

fun formatWidth(width: Float) = formatNumber(width)

/** Path coordinates are whole units, as PathCodec.parseInts reads them. */
fun formatCoordinate(value: Float) = value.roundToInt().toString()

fun formatFloat(value: Float) = formatCoordinate(value)
