package com.ralralio.cordova.graphicannot

import app.listener.Vec2

abstract class Bezier(internal val tolerance: Float) {
    enum class ApproxStrategy {
        BEST_FIT,
        BEST_SPACED,
    }

    internal abstract fun pointAt(t: Float): Vec2
    internal abstract fun maxDepth(): Int

    /**
     * Yields pointAt(0) unless excludeFirst, then the subdivision points, always ending with
     * pointAt(1).
     */
    internal fun toPolygon(excludeFirst: Boolean, strategy: ApproxStrategy): Sequence<Vec2> = sequence {
        val p1 = pointAt(0.0f)
        val p2 = pointAt(1.0f)
        if (!excludeFirst) {
            yield(p1)
        }
        val stopCondition: (Vec2, Vec2, Vec2) -> Boolean
        if (strategy == ApproxStrategy.BEST_FIT) {
            // the middle point has to lie close to the line through its neighbours
            val threshold = tolerance * tolerance
            stopCondition = { p1, p, p2 ->
                // projection of p onto the line through p1 and p2
                val proj = if (p1.x == p2.x && p1.y == p2.y) {
                    Vec2(p.x, p.y)
                } else {
                    val dx = p2.x - p1.x
                    val dy = p2.y - p1.y
                    // With p1 (0,0), p2 (4,0) and p (1,3): u = 0.25, proj (1,0), squared distance
                    // 9.
                    val u = ((p.y - p1.y) * dy + (p.x - p1.x) * dx) / (dy * dy + dx * dx)
                    Vec2(dx * u + p1.x, u * dy + p1.y)
                }
                p.distanceSquaredTo(proj) <= threshold
            }
        } else {
            // With tolerance 0.5 the midpoint must lie within 2 units of either end.
            val flatness = tolerance * 4
            val threshold = flatness * flatness
            stopCondition = { p1, p, p2 ->
                p.distanceSquaredTo(p1) <= threshold || p.distanceSquaredTo(p2) <= threshold
            }
        }
        yieldAll(middlePoints(maxDepth(), 0.0f, p1, 1.0f, p2, stopCondition))
    }

    // recursively subdivides [t1, t2] and yields the points following p1
    private fun middlePoints(
        level: Int,
        t1: Float, p1: Vec2,
        t2: Float, p2: Vec2,
        stopCondition: (Vec2, Vec2, Vec2) -> Boolean
    ): Sequence<Vec2> = sequence {
        val t = (t1 + t2) * 0.5f
        val p = pointAt(t)
        // Depth counts down on every split; a segment that passes the test, or reaches the last
        // level, ends in a leaf.
        if (!stopCondition(p1, p, p2)) {
            if (level > 1) {
                yieldAll(middlePoints(level - 1, t1, p1, t, p, stopCondition))
                yieldAll(middlePoints(level - 1, t, p, t2, p2, stopCondition))
            } else {
                // A leaf emits its midpoint and end but never its start, which the previous leaf
                // or the caller has already produced.
                yield(p)
                yield(p2)
            }
        } else {
            yield(p)
            yield(p2)
        }
    }
}
