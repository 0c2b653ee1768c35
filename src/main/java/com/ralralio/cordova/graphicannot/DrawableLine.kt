/*
 * Keeps a straight segment between two local-space end points that is drawn, saved as path text,
 * flattened to its two transformed ends, and edited by dragging either end. Editing follows a
 * fixed order: hitsStroke picks the end near the press and records the press in local coordinates,
 * hitsHandle moves that end by each drag increment, and isSelectable ends the drag. The transform
 * maps local points into the shared space, and inverseMatrix, refreshed by applyTransform, maps
 * presses back.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import app.listener.Vec2
import com.ralralio.cordova.graphicannot.PathCodec.appendColor
import com.ralralio.cordova.graphicannot.PathCodec.appendMatrix
import com.ralralio.cordova.graphicannot.PathCodec.appendPoints
import com.ralralio.cordova.graphicannot.PathCodec.appendSelection
import util.formatCoordinate
import util.formatWidth
import util.mapPoint
import util.withTransform

class DrawableLine(
    startPoint: Vec2,
    stopPoint: Vec2,
    color: Int,
    pathId: Int,
    strokeWidth: Float,
    transform: Matrix
) : GraphicShape(true, false, strokeWidth, transform) {
    private var start = startPoint
    private var stop = stopPoint
    private val color = color
    private val pathId = pathId
    /**
     * Computed once from the constructor matrix and recomputed by applyTransform whenever the
     * transform changes.
     */
    private val inverseMatrix: Matrix = Matrix().also { transform.invert(it) }
    override fun approximate(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray {
        // Only the two end points are returned, so tolerance and strategy have no effect.
        val result = FloatArray(4)
        result[0] = start.x
        result[1] = start.y
        result[2] = stop.x
        result[3] = stop.y
        transform.mapPoints(result)
        return result
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        // A zero-length line is not drawn.
        if (start.x != stop.x || start.y != stop.y) {
            paint.color = color
            paint.strokeWidth = strokeWidth
            paint.style = Paint.Style.STROKE
            canvas.withTransform(transform) { canvas.drawLine(start.x, start.y, stop.x, stop.y, paint) }
        }
    }

    override fun drawOverlay(
        canvas: Canvas, normalPaint: Paint,
        activePaint: Paint,
        contourPaint: Paint,
        tolerance: Float,
        pointTransform: Matrix
    ) {
        // Each handle is a square as wide as tolerance, centred on an end mapped through the shape
        // transform and then pointTransform; tolerance 12 gives a square from x−6 to x+6.
        val d = tolerance * 0.5f
        val startCorner = pointTransform.mapPoint(transform.mapPoint(start))
        val stopCorner = pointTransform.mapPoint(transform.mapPoint(stop))
        canvas.drawRect(
            startCorner.x - d, startCorner.y - d,
            startCorner.x + d, startCorner.y + d,
            if (activeHandle == 0) activePaint else normalPaint
        )
        canvas.drawRect(
            startCorner.x - d, startCorner.y - d,
            startCorner.x + d, startCorner.y + d, contourPaint
        )
        canvas.drawRect(
            stopCorner.x - d, stopCorner.y - d,
            stopCorner.x + d, stopCorner.y + d,
            if (activeHandle == 1) activePaint else normalPaint
        )
        canvas.drawRect(
            stopCorner.x - d, stopCorner.y - d,
            stopCorner.x + d, stopCorner.y + d, contourPaint
        )
    }

    override fun collectPoints(list: ArrayList<String>) {
        val header = StringBuilder().apply {
            append('p').append(' ').append(pathId).append(' ').append(formatWidth(strokeWidth)).append(' ')
            appendColor(color, this)
            if (!transform.isIdentity) {
                append(' ')
                appendMatrix(transform)
            }
            append(' ')
            appendSelection(2, this)
            append(' ')
            appendPoints(start, stop)
        }.toString()
        list.add(header)
        list.add("m ${formatCoordinate(start.x)} ${formatCoordinate(start.y)}")
        list.add("l ${formatCoordinate(stop.x)} ${formatCoordinate(stop.y)}")
        list.add("s")
    }

    override fun hitsStroke(point: Vec2, strokeWidth: Float): Boolean {
        lastPoint = inverseMatrix.mapPoint(point)
        // Squared distances avoid a square root: a width of 10 accepts presses within 10 units, a
        // squared distance up to 100.
        val signedStrokeWidth = strokeWidth * strokeWidth
        // Start is tested first, so when both ends are in range the start end becomes active.
        if (point.distanceSquared(transform.mapPoint(start)) <= signedStrokeWidth) {
            activeHandle = 0
            return true
        }
        if (point.distanceSquared(transform.mapPoint(stop)) <= signedStrokeWidth) {
            activeHandle = 1
            return true
        }
        // A miss clears any earlier handle, so later hitsHandle calls do nothing.
        activeHandle = -1
        return false
    }

    override fun hitsHandle(point: Vec2): Boolean {
        return if (activeHandle >= 0) {
            // Moves the active end point by the drag offset in local coordinates
            val mapped = inverseMatrix.mapPoint(point)
            when (activeHandle) {
                0 -> start += mapped.minus(lastPoint)
                1 -> stop += mapped.minus(lastPoint)
            }
            this.lastPoint = mapped
            true
        } else false
    }

    override fun isSelectable(): Boolean {
        // Reports true once per handle hit and clears the handle, ending the drag.
        return if (activeHandle >= 0) {
            activeHandle = -1
            true
        } else false
    }

    // Drag state, not serialized
    private var lastPoint: Vec2 = Vec2()
    private var activeHandle: Int = -1

    /**
     * Moves the end point of the line to the given point.
     */
    override fun onPress(point: Vec2) {
        this.stop = point
    }

    override fun applyTransform(matrix: Matrix) {
        // The inverse must follow every change to the transform, or dragging would use stale local
        // coordinates.
        transform.postConcat(matrix)
        transform.invert(inverseMatrix)
    }
}
