/*
 * Immutable 2-D vector arithmetic; each operation returns a new Vec2.
 */
package app.listener

/**
 * A 2-D point or vector of the annotation editor.
 */
data class Vec2(val x: Float = 0f, val y: Float = 0f) {
  operator fun plus(v: Vec2) = Vec2(x + v.x, y + v.y)

  operator fun minus(v: Vec2) = Vec2(x - v.x, y - v.y)

  fun subtract(v: Vec2) = minus(v)

  fun half() = Vec2(x * 0.5f, y * 0.5f)

  /**
   * Squared distance, with no square root; the two methods below return the same value. For
   * example, (0,0) to (3,4) gives 25.
   */
  fun distanceSquaredTo(v: Vec2): Float {
    val dx = x - v.x
    val dy = y - v.y
    return dx * dx + dy * dy
  }

  fun distanceSquared(v: Vec2) = distanceSquaredTo(v)

  fun distanceSq(v: Vec2) = distanceSquaredTo(v)
}
