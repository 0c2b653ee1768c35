package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.listener.Vec2
import com.ralralio.cordova.graphicannot.PathCodec.appendColor
import com.ralralio.cordova.graphicannot.PathCodec.appendMatrix
import com.ralralio.cordova.graphicannot.PathCodec.appendPoints
import com.ralralio.cordova.graphicannot.PathCodec.appendSelection
import util.formatCoordinate
import util.formatWidth
import util.withTransform

/**
 * An ellipse inscribed in the box given by three of its corners, drawn as four cubic Bézier arcs.
 */
class DrawableEllipse(
    p1: Vec2,
    p2: Vec2,
    p3: Vec2,
    color: Int,
    pathId: Int,
    stroked: Boolean,
    filled: Boolean,
    strokeWidth: Float,
    transform: Matrix
) : GraphicShape(stroked, filled, strokeWidth, transform) {
    private var topLeft = p1
    private var topRight = p2
    private var bottomRight = p3
    private val color = color
    private val pathId = pathId
    private val anchor = p1

    private var fitCache: FloatArray? = null
    private var spacedCache: FloatArray? = null
    private val controlPoints: Array<Vec2> = Array(4 * 3 + 1) { Vec2() } // One extra to return to the start
    private val path: Path = Path()

    init {
        updateControlPoints()
    }

    override fun approximate(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray {
        val values = if (strategy == Bezier.ApproxStrategy.BEST_FIT) {
            // Cached polygons stay in local coordinates and are filled only once, so a later call
            // with a different tolerance gets the first result until updateControlPoints clears
            // them.
            fitCache ?: flatten(tolerance, Bezier.ApproxStrategy.BEST_FIT).also { fitCache = it }
        } else {
            spacedCache ?: flatten(tolerance, Bezier.ApproxStrategy.BEST_SPACED).also { spacedCache = it }
        }
        // Returns a copy because mapPoints writes in place; mapping the cached array would apply
        // the transform again on every call.
        val result = values.copyOf()
        transform.mapPoints(result)
        return result
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.color = color
        paint.strokeWidth = strokeWidth
        // A shape that is neither stroked nor filled still falls through to STROKE.
        paint.style = when {
            stroked && filled -> Paint.Style.FILL_AND_STROKE
            filled -> Paint.Style.FILL
            else -> Paint.Style.STROKE
        }
        canvas.withTransform(transform) { drawPath(path, paint) }
    }

    override fun collectPoints(list: ArrayList<String>) {
        // Header with the three corners of the box
        val header = StringBuilder().apply {
            append('p').append(' ').append(pathId).append(' ').append(formatWidth(strokeWidth)).append(' ')
            appendColor(color, this)
            if (!transform.isIdentity) {
                append(' ')
                appendMatrix(transform)
            }
            append(' ')
            appendSelection(5, this)
            append(' ')
            appendPoints(topLeft, topRight, bottomRight)
        }.toString()
        list.add(header)
        // Now the ellipse spline control points
        list.add("m ${formatCoordinate(controlPoints[0].x)} ${formatCoordinate(controlPoints[0].y)}")
        // With 13 control points, i runs 1, 4, 7, 10, so there is one "c" line per quarter arc,
        // each using points i..i+2.
        for (i in 1 until controlPoints.size - 2 step 3) {
            list.add(
                "c ${formatCoordinate(controlPoints[i].x)} ${formatCoordinate(controlPoints[i].y)} " +
                    "${formatCoordinate(controlPoints[i + 1].x)} ${formatCoordinate(controlPoints[i + 1].y)} " +
                    "${formatCoordinate(controlPoints[i + 2].x)} ${formatCoordinate(controlPoints[i + 2].y)}"
            )
        }
        if (filled) list.add("f")
        if (stroked) list.add("s")
    }

    override fun onPress(point: Vec2) {
        // Resizes the box between the fixed anchor and the given point
        val left: Float = minOf(anchor.x, point.x)
        val top: Float = minOf(anchor.y, point.y)
        val right: Float = maxOf(anchor.x, point.x)
        val bottom: Float = maxOf(anchor.y, point.y)
        topLeft = Vec2(left, top)
        topRight = Vec2(right, top)
        bottomRight = Vec2(right, bottom)
        updateControlPoints()
    }

    /**
     * Flattens (converts to polygon) the shape with the specified tolerance.
     */
    private fun flatten(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray {
        // Scales the tolerance before it goes to each curve, for example tolerance 0.5 gives 2.
        val step1 = 4 * tolerance
        val list = ArrayList<Vec2>()
        list.add(controlPoints[0])
        for (i in 1 until controlPoints.size - 2 step 3) {
            // Each arc starts at the last point already added, not at controlPoints[i - 1].
            val curve = CubicBezier(list.last(), controlPoints[i], controlPoints[i + 1], controlPoints[i + 2], step1)
            list.addAll(curve.toPolygon(true, strategy))
        }
        val result = FloatArray(list.size * 2)
        list.forEachIndexed { index, point ->
            result[index * 2] = point.x
            result[index * 2 + 1] = point.y
        }
        return result
    }

    // Recomputes the control points and the path from the box corners and drops the cached polygons
    private fun updateControlPoints() {
        // Fourth corner of the box, then the midpoints of its top, right, bottom and left sides
        val midPr = topLeft + bottomRight - topRight
        val midTb = (topLeft + topRight).half()
        val midRl = (topRight + bottomRight).half()
        val midBl = (bottomRight + midPr).half()
        val midLt = (midPr + topLeft).half()
        // Control-point offsets along the top and right sides
        val topSide = topRight - topLeft
        // Offsets are K0 of a full side, for example a top side of 4 gives 1.1046, which is 0.5523
        // of the half-width 2.
        val halfRoundTop = Vec2(topSide.x * K0, topSide.y * K0)
        val rightSide = bottomRight - topRight
        val halfRoundRight = Vec2(rightSide.x * K0, rightSide.y * K0)
        // Start point, then three points per arc, ending back at the start
        with(controlPoints) {
            this[0] = midTb
            this[1] = midTb + halfRoundTop
            this[2] = midRl - halfRoundRight
            this[3] = midRl
            this[4] = midRl + halfRoundRight
            // The arcs run top, right, bottom, left, so near the bottom midpoint the offsets point
            // back along the top side's direction.
            this[5] = midBl + halfRoundTop
            this[6] = midBl
            this[7] = midBl - halfRoundTop
            this[8] = midLt + halfRoundRight
            this[9] = midLt
            this[10] = midLt - halfRoundRight
            this[11] = midTb - halfRoundTop
            this[12] = midTb
        }
        // Rebuilds the path from these control points
        path.rewind()
        val start = controlPoints[0]
        path.moveTo(start.x, start.y)
        for (i in 1 until controlPoints.size - 2 step 3)
            path.cubicTo(
                controlPoints[i].x, controlPoints[i].y,
                controlPoints[i + 1].x, controlPoints[i + 1].y,
                controlPoints[i + 2].x, controlPoints[i + 2].y
            )
        // The control points have changed, so both cached polygons are stale.
        fitCache = null
        spacedCache = null
    }

    companion object {
        // Control-point offset as a fraction of a full side: half of 4/3·(√2−1),
        // which makes each cubic Bézier a quarter ellipse arc.
        private const val K0 = 0.27614236f
    }
}
