/*
 * A quadratic Bézier curve defined by a start point, one control point and an end point, evaluated
 * for the Bezier base class.
 */
package com.ralralio.cordova.graphicannot

import app.listener.Vec2

class QuadraticBezier(private val start: Vec2, private val control: Vec2, private val end: Vec2, tolerance: Float)
  : Bezier(tolerance) {

  override fun pointAt(inParam: Float): Vec2 {
    // The endpoints are returned as given; any other value uses (1-t)²·start + 2(1-t)t·control +
    // t²·end, so t=0.5 weights them 0.25, 0.5 and 0.25.
    return when (inParam) {
      0f -> start
      1f -> end
      else -> {
        val mt = 1 - inParam
        val mtSquared = mt * mt
        val paramSquared = inParam * inParam
        val crossFactor = 2 * mt * inParam
        Vec2(mtSquared * start.x + crossFactor * control.x + paramSquared * end.x,
             mtSquared * start.y + crossFactor * control.y + paramSquared * end.y)
      }
    }
  }

  override fun maxDepth(): Int
      = 2
}
