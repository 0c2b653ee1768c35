/*
 * Small geometry helpers over flat x,y float arrays and RectF: finding the contour edge nearest a
 * point, turning a rectangle into its four corners, and an inclusive point-in-rectangle test.
 */
package geometry

import android.graphics.RectF
import app.common.CoroutineHelpers

object Geometry {
    fun nearestSegment(origin: FloatArray, contour: FloatArray): FloatArray {
        val pointCount = contour.size

        var bestDistance = Float.POSITIVE_INFINITY
        var nearestSegment = floatArrayOf()
        for (offset in 0 until pointCount step 2) {
            // Each segment runs from the point at this offset to the next point, wrapping to the
            // first, so the contour is treated as closed.
            val segmentPoints = floatArrayOf(contour[offset], contour[(offset + 1) % pointCount], contour[(offset + 2) % pointCount], contour[(offset + 3) % pointCount])
            CoroutineHelpers.offsetToSegment(origin, segmentPoints)?.let { result ->
                val x = result[0]
                val y = result[1]
                // The distance is the length of the x,y pair returned for this segment; segments
                // with a null result are skipped.
                val currentDistance = Math.hypot(x.toDouble(), y.toDouble()).toFloat()
                if (currentDistance < bestDistance) {
                    bestDistance = currentDistance
                    nearestSegment = segmentPoints
                }
            }
        }
        // Falls back to the first segment when no segment produced a result; an empty contour
        // yields an empty array.
        if (nearestSegment.isEmpty() && pointCount >= 4) {
            nearestSegment = floatArrayOf(contour[0], contour[1], contour[2], contour[3])
        }
        return nearestSegment
    }

    fun rectToCorners(r: RectF) = floatArrayOf(r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom)

    fun rectContains(rect: RectF, x: Float, y: Float): Boolean {
        return !(x > rect.right || x < rect.left || y > rect.bottom || y < rect.top)
    }
}
