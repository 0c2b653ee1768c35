package geometry

import android.graphics.Matrix
import android.graphics.RectF
import kotlin.math.sqrt
import util.boundsOf

fun FloatArray.pointBounds(): RectF = boundsOf(this)

/** Writes into out the point of segment (x0,y0)-(x1,y1) nearest to (px,py). */
fun nearestPointOnSegment(px: Float, py: Float, x0: Float, y0: Float, x1: Float, y1: Float, out: FloatArray) {
  val dx = x1 - x0
  val dy = y1 - y0
  val lengthSquared = dx * dx + dy * dy
  val t = if (lengthSquared == 0f) 0f else (((px - x0) * dx + (py - y0) * dy) / lengthSquared).coerceIn(0f, 1f)
  out[0] = x0 + t * dx
  out[1] = y0 + t * dy
}

/** A length along x mapped by the matrix. */
fun Float.scaledX(matrix: Matrix): Float {
  val v = FloatArray(9).also { matrix.getValues(it) }
  return this * sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y])
}

/** A length along y mapped by the matrix. */
fun Float.scaledY(matrix: Matrix): Float {
  val v = FloatArray(9).also { matrix.getValues(it) }
  return this * sqrt(v[Matrix.MSKEW_X] * v[Matrix.MSKEW_X] + v[Matrix.MSCALE_Y] * v[Matrix.MSCALE_Y])
}
