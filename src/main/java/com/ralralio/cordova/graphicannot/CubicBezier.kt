/*
 * Evaluates a cubic Bézier curve at parameter t from its start, its two control points and its
 * end, and hands the tolerance to the Bezier base class.
 */
package com.ralralio.cordova.graphicannot

import app.listener.Vec2

internal class CubicBezier(private val start: Vec2, private val control1: Vec2, private val control2: Vec2,
                           private val end: Vec2, tolerance: Float) : Bezier(tolerance) {

  override fun pointAt(t: Float): Vec2 {
    return when (t) {
      0f -> start
      1f -> end
      else -> {
        // The four weights always sum to 1; at t 0.5 they are 0.125, 0.375, 0.375 and 0.125.
        val mt = 1 - t
        val a = mt * mt * mt
        val b = 3 * mt * mt * t
        val c = 3 * mt * t * t
        val d = t * t * t
        Vec2(a * start.x + b * control1.x + c * control2.x + d * end.x,
             a * start.y + b * control1.y + c * control2.y + d * end.y)
      }
    }
  }

  override fun maxDepth(): Int = 3
}
