/*
 * Keeps a crop rectangle (innerRect) consistent with an outer rectangle (outerRect) under a
 * rotation around the outer rectangle's center. Construction copies both rectangles and maps the
 * inner corners into the unrotated frame. If any corner then falls outside outerRect, clampCorners
 * pulls the corners in and rewrites innerRect as the axis-aligned bounds of the clamped corners
 * rotated back. The corners array and innerRect are mutable state that clampCorners updates
 * together.
 */
package geometry

import android.graphics.Matrix
import android.graphics.RectF

class CropRotation(var rotation: Float, outerRect: RectF, innerRect: RectF) {

    val outerRect = RectF(outerRect)
    val innerRect = RectF(innerRect)
    /**
     * Four x,y pairs in the order top-left, top-right, bottom-right, bottom-left, built from the
     * constructor argument, which holds the same values as the copy above.
     */
    var corners = floatArrayOf(innerRect.left, innerRect.top, innerRect.right, innerRect.top, innerRect.right, innerRect.bottom, innerRect.left, innerRect.bottom)

    /**
     * Both matrices are rebuilt on every read, so they follow later changes to rotation or
     * outerRect.
     */
    val unrotateMatrix: Matrix
        get() {
            val matrix = Matrix()
            matrix.setRotate(-rotation, outerRect.centerX(), outerRect.centerY())
            return matrix
        }

    val rotateMatrix: Matrix
        get() {
            val matrix = Matrix()
            matrix.setRotate(rotation, outerRect.centerX(), outerRect.centerY())
            return matrix
        }

    /**
     * Runs after the property initializers above, so outerRect and corners already exist when the
     * unrotate matrix is applied.
     */
    init {
        unrotateMatrix.mapPoints(corners)

        if (!isCornersInside) {
            clampCorners()
        }
    }

    val isCornersInside: Boolean
        get() {
            var corner = 0
            while (corner < 4 * 2) {
                val x = corners[corner]
                val y = corners[corner + 1]
                // Points on an edge count as inside, because rectContains uses inclusive bounds.
                val isInside = Geometry.rectContains(outerRect, x, y)
                if (!isInside) {
                    return false
                }
                corner += 2
            }

            return true
        }

    fun clampCorners() {
        val clampRect = outerRect
        val currentCorners = corners

        if (currentCorners.size >= 2) {
            var offset = 0
            while (offset < currentCorners.size) {
                // Each x is clamped to [left, right] and each y to [top, bottom]; with outerRect
                // (0,0,100,100), a corner at (-10, 20) becomes (0, 20).
                currentCorners[offset] = Math.max(Math.min(currentCorners[offset], clampRect.right), clampRect.left)
                currentCorners[offset + 1] = Math.max(Math.min(currentCorners[offset + 1], clampRect.bottom), clampRect.top)
                offset += 2
            }
        }

        val rotateMatrix = rotateMatrix
        // The rotation is applied to a copy, so corners itself stays in the unrotated frame.
        val rotatedCorners = java.util.Arrays.copyOf(corners, 8)
        rotateMatrix.mapPoints(rotatedCorners)

        val result = innerRect
        // Starts inverted at the infinities, so the first point sets all four edges.
        val clampedResult = RectF(java.lang.Float.POSITIVE_INFINITY,
                java.lang.Float.POSITIVE_INFINITY,
                java.lang.Float.NEGATIVE_INFINITY,
                java.lang.Float.NEGATIVE_INFINITY)

        var offset = 1
        while (offset < rotatedCorners.size) {
            val x = rotatedCorners[offset - 1]
            val y = rotatedCorners[offset]

            clampedResult.left = if (x < clampedResult.left) x else clampedResult.left
            clampedResult.top = if (y < clampedResult.top) y else clampedResult.top
            clampedResult.right = if (x > clampedResult.right) x else clampedResult.right
            clampedResult.bottom = if (y > clampedResult.bottom) y else clampedResult.bottom

            offset += 2
        }
        clampedResult.sort()

        // With rotation 0, outerRect (0,0,100,100) and innerRect (-10,20,50,60), the value written
        // back is (0,20,50,60).
        result.set(clampedResult)
    }
}
