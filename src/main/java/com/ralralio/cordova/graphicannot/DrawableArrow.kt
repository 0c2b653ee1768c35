/*
 * Models an editable arrow annotation whose start and stop points live in the shape's local space.
 * Each change to those points rebuilds a seven-vertex filled polygon and its Path, which draw()
 * fills under the shape transform and collectPoints() writes out as text records. Hit testing
 * works in steps: hitsStroke picks a handle and records the grab point, hitsHandle drags that
 * handle by local-space deltas, and isSelectable clears it. inverseMatrix must mirror transform,
 * so applyTransform refreshes both together.
 */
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
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import util.formatFloat
import util.transformPoint
import util.withTransform

internal class DrawableArrow(
    internal var startPoint: Vec2,
    internal var stopPoint: Vec2,
    private val color: Int,
    private val style: Int,
    private val size: Float,
    transform: Matrix,
) : GraphicShape(
    stroked = true,
    filled = false,
    strokeWidth = 0.0f,
    transform = transform) {
    /**
     * Head width is arrow length times ratio times size; for example, length 120 and size 1 give a
     * head width of 10.
     */
    private val ratio = 1.0f / 12.0f
    /**
     * Vertices run around the polygon: body start left, body end left, head left barb, tip, head
     * right barb, body end right, body start right.
     */
    private val outline = FloatArray(7 * 2) // x/y pairs
    private val path = Path()
    /**
     * Maps pointer positions back into local space for onPress, hitsStroke and hitsHandle.
     */
    private val inverseMatrix = Matrix().also { transform.invert(it) }
    /**
     * Last local-space pointer position, so each drag step moves a handle only by the distance
     * since the previous call.
     */
    private var grabOffset = Vec2()
    /**
     * -1 means no handle, 0 the start point and 1 the stop point.
     */
    private var activeHandle = -1

    init {
        // Builds the outline and path before the first draw; without this the path stays empty.
        updateGeometry()
    }

    override fun approximate(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray {
        if (outline.isEmpty()) return FloatArray(0)
        // append first point so that the outline is closed
        return outline.copyOf(outline.size + 2).also { outline ->
            outline[outline.size - 2] = outline[0]
            outline[outline.size - 1] = outline[1]
            transform.mapPoints(outline)
        }
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.color = color
        paint.style = Paint.Style.FILL
        canvas.withTransform(transform) {
            drawPath(path, paint)
        }
    }

    override fun drawOverlay(
        canvas: Canvas,
        normalPaint: Paint,
        activePaint: Paint,
        contourPaint: Paint,
        handleSize: Float,
        pointTransform: Matrix
    ) {
        val halfSize = handleSize * 0.5f
        // points displayed in screen space
        val sp = pointTransform.transformPoint(transform.transformPoint(startPoint))
        val ep = pointTransform.transformPoint(transform.transformPoint(stopPoint))
        // draw start point
        canvas.drawRect(
            sp.x - halfSize, sp.y - halfSize, sp.x + halfSize, sp.y + halfSize,
            if (activeHandle == 0) activePaint else normalPaint)
        canvas.drawRect(
            sp.x - halfSize, sp.y - halfSize, sp.x + halfSize, sp.y + halfSize,
            contourPaint)
        // draw end point
        canvas.drawRect(
            ep.x - halfSize, ep.y - halfSize, ep.x + halfSize, ep.y + halfSize,
            if (activeHandle == 1) activePaint else normalPaint)
        canvas.drawRect(
            ep.x - halfSize, ep.y - halfSize, ep.x + halfSize, ep.y + halfSize,
            contourPaint)
    }

    override fun collectPoints(list: ArrayList<String>) {
        // arrow definition
        list.add(StringBuilder().run {
            append('p').append(' ')
            append(style).append(' ')
            append(1).append(' ')
            appendColor(color, this)
            // transform
            if (!transform.isIdentity) {
                append(' ')
                appendMatrix(transform)
            }
            // selection
            append(' ')
            appendSelection(11, this)
            append(' ')
            // size
            append('[').append('W').append(' ')
            // The size is written as a rounded integer in hundredths, so a size of 1.5 is written
            // as 150.
            append((size * 100).roundToInt()).append(']')
            // start point / end point of arrow
            append(' ')
            appendPoints(startPoint, stopPoint)
            toString()
        })
        // fill outline
        list.add(StringBuilder().run {
            append("m ")
            append(formatFloat(outline[0])).append(' ').append(formatFloat(outline[1]))
            toString()
        })
        // Vertex 0 was already written as the move, so this loop writes six line records in
        // outline order.
        for (i in 2 until outline.size step 2) {
            list.add(StringBuilder().run {
                append("l ")
                append(formatFloat(outline[i])).append(' ').append(formatFloat(outline[i + 1]))
                toString()
            })
        }
        list.add("z")
        list.add("f")
    }

    override fun onPress(point: Vec2) {
        // A press moves only the stop point, so the arrow stretches from its fixed start to the
        // pointer.
        stopPoint = inverseMatrix.transformPoint(point)
        updateGeometry()
    }

    override fun hitsStroke(point: Vec2, tolerance: Float): Boolean {
        // The grab point is recorded even on a miss.
        grabOffset = inverseMatrix.transformPoint(point)
        val activation = tolerance * tolerance
        when {
            // in screen space
            point.distanceSquaredTo(transform.transformPoint(startPoint)) <= activation -> activeHandle = 0
            // The start point is tested first, so when both handles lie within tolerance the start
            // handle wins.
            point.distanceSquaredTo(transform.transformPoint(stopPoint)) <= activation -> activeHandle = 1
            else -> activeHandle = -1
        }
        return activeHandle >= 0
    }

    override fun hitsHandle(point: Vec2): Boolean {
        if (activeHandle < 0) return false
        val transformedPoint = inverseMatrix.transformPoint(point)
        when(activeHandle) {
            // in local space
            0 -> startPoint += transformedPoint - grabOffset
            1 -> stopPoint += transformedPoint - grabOffset
        }
        updateGeometry()
        grabOffset = transformedPoint
        return true
    }

    override fun isSelectable(): Boolean {
        // Returns true once for a grabbed handle and resets it, so the next call returns false.
        return if (activeHandle >= 0) {
            activeHandle = -1
            true
        } else false
    }

    override fun applyTransform(matrix: Matrix) {
        // postConcat applies the matrix after the existing transform.
        transform.postConcat(matrix)
        transform.invert(inverseMatrix)
    }

    private fun updateGeometry() {
        // arrow outline polygon
        val vdx = stopPoint.x - startPoint.x
        val vdy = stopPoint.y - startPoint.y
        val dist = sqrt(vdx * vdx + vdy * vdy) // in local space
        // When both points coincide, the outline keeps its previous vertices (zeros at first) and
        // the path is rebuilt from them.
        if (dist > 1e-6) {
            val vx = vdx / dist
            val vy = vdy / dist
            // The vector (-vy, vx) is the unit direction turned a quarter turn, used to offset the
            // sides.
            val px = -vy // perpendicular
            val py = vx
            // arrow body
            val headWidth = dist * ratio * size
            // With head width 10, the body is 2.5 wide, the head base sits sin 60° × 10 ≈ 8.66
            // behind the tip, and the barbs reach 5 to each side.
            val bodyw2 = headWidth / 8.0f
            outline[0] = startPoint.x + px * bodyw2
            outline[1] = startPoint.y + py * bodyw2
            outline[12] = startPoint.x - px * bodyw2
            outline[13] = startPoint.y - py * bodyw2
            // arrow head
            val angle = Math.PI / 3.0
            val headLen = (sin(angle) * headWidth).toFloat()
            val baseX = stopPoint.x - vx * headLen
            val baseY = stopPoint.y - vy * headLen
            val headw2x = px * headWidth * 0.5f
            val headw2y = py * headWidth * 0.5f
            outline[2] = baseX + px * bodyw2
            outline[3] = baseY + py * bodyw2
            outline[4] = baseX + headw2x
            outline[5] = baseY + headw2y
            outline[8] = baseX - headw2x
            outline[9] = baseY - headw2y
            outline[10] = baseX - px * bodyw2
            outline[11] = baseY - py * bodyw2
            // tip
            outline[6] = stopPoint.x
            outline[7] = stopPoint.y
        }
        // update arrow path
        path.rewind()
        path.moveTo(outline[0], outline[1])
        for (i in 2 until outline.size step 2) {
            path.lineTo(outline[i], outline[i + 1])
        }
        path.close()
    }
}
