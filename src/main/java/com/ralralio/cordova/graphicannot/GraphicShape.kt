/*
 * An abstract base for drawable shapes, each carrying stroke and fill flags, a stroke width and a
 * mutable transform. Subclasses supply drawing, a flattened point approximation and the serialized
 * point strings. From that approximation, the base class works out bounds and point hit testing.
 * Selection, handle and overlay hooks default to doing nothing.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import app.listener.Vec2
import geometry.nearestPointOnSegment
import geometry.pointBounds
import geometry.scaledX
import geometry.scaledY
import kotlin.math.abs

abstract class GraphicShape(val stroked: Boolean, val filled: Boolean, val strokeWidth: Float, val transform: Matrix) {

  open fun applyTransform(matrix: Matrix) {
    // postConcat applies the given matrix after the existing transform.
    transform.postConcat(matrix)
  }

  abstract fun draw(canvas: Canvas, paint: Paint)

  abstract fun approximate(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray

  abstract fun collectPoints(points: ArrayList<String>)

  open fun getBounds(tolerance: Float): RectF {
    // Bounds come from the best-fit approximation; for stroked shapes they grow by half the stroke
    // width, scaled along each axis by the transform.
    val bounds = approximate(tolerance, Bezier.ApproxStrategy.BEST_FIT).pointBounds()
    if (stroked) {
      bounds.inset(-(strokeWidth / 2f).scaledX(transform), -(strokeWidth / 2f).scaledY(transform))
    }
    return bounds
  }

  /**
   * Filled shapes are tested for interior containment first; stroked shapes are then tested for
   * closeness to any approximated segment.
   */
  fun containsPoint(point: Vec2, tolerance: Float): Boolean {
    if (filled) {
      val poly = approximate(tolerance, Bezier.ApproxStrategy.BEST_FIT)
      if (poly.pointBounds().contains(point.x, point.y)) {
        val px = point.x
        val py = point.y
        // Non-zero winding test; a point lying on an edge counts as inside
        var inside = false
        if (poly.size >= 4) {
          var x0 = poly[0]
          var y0 = poly[1]
          var yBelow = y0 < py
          var winding = 0
          // Consecutive approximated points are walked as edges. If the point lies within 0.001 of
          // an edge, the test stops at once as inside.
          for (i in 2 until poly.size - 1 step 2) {
            val x1 = poly[i]
            val y1 = poly[i + 1]
            val nearest = FloatArray(2)
            val wasBelow = yBelow
            nearestPointOnSegment(px, py, x0, y0, x1, y1, nearest)
            val dx = px - nearest[0]
            val dy = py - nearest[1]
            if (dy * dy + dx * dx <= 1.0000001e-6f) {
              inside = true
              break
            }
            yBelow = y1 < py
            // An edge counts only when it crosses the point's y level and at least one end lies to
            // the right. The slope finds the crossing x, and crossings at or right of px add +1 or
            // -1 depending on direction.
            if ((abs(y0 - y1) >= 1e-6 || abs(y0 - py) >= 1e-6) && wasBelow != yBelow && (x0 > px || x1 > px)) {
              val slope = (x1 - x0) / (y1 - y0)
              if (slope * py + (x0 - slope * y0) >= px) {
                winding += if (y0 < py) 1 else -1
              }
            }
            x0 = x1
            y0 = y1
          }
          if (winding != 0) {
            inside = true
          }
        }
        if (inside) {
          return true
        }
      }
    }
    if (stroked) {
      // The touch slack is eight times the tolerance, so a tolerance of 0.5 allows 4 units.
      val hitRadius = 4 * tolerance * 2f
      val poly = approximate(tolerance, Bezier.ApproxStrategy.BEST_FIT)
      val bounds = poly.pointBounds()
      val radius = strokeWidth / 2f
      val radiusX: Float = radius.scaledX(transform)
      val radiusY: Float = radius.scaledY(transform)
      bounds.inset(-radiusX - hitRadius, -radiusY - hitRadius)
      if (bounds.contains(point.x, point.y)) {
        var x0 = poly[0]
        var y0 = poly[1]
        val nearest = FloatArray(2)
        // A segment is hit if it lies within the larger of the scaled stroke half-width and the
        // touch slack.
        val maxRadius = Math.max(Math.max(radiusX, radiusY), hitRadius)
        val maxDistanceSquared = maxRadius * maxRadius
        for (i in 2 until poly.size step 2) {
          nearestPointOnSegment(point.x, point.y, x0, y0, poly[i], poly[i + 1], nearest)
          val dx = point.x - nearest[0]
          val dy = point.y - nearest[1]
          if (dy * dy + dx * dx <= maxDistanceSquared) {
            return true
          }
          x0 = poly[i]
          y0 = poly[i + 1]
        }
      }
    }
    return false
  }

  open fun hitsStroke(point: Vec2, tolerance: Float) = false

  open fun hitsHandle(point: Vec2) = false

  open fun isSelectable() = false

  open fun onPress(point: Vec2) {}

  open fun drawOverlay(canvas: Canvas, normalPaint: Paint,
                       activePaint: Paint, contourPaint: Paint, scale: Float, pointTransform: Matrix) {
  }
}
