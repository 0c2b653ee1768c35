/*
 * Holds four two-coordinate corners in eight floats and a positive tolerance.
 */
package app.scan

class Quadrilateral(
  val tolerance: Float,
  val corners: FloatArray
) {
  init {


    if (corners.size != 8) {
      throw IllegalArgumentException("4 points expected")
    }
    // The negated test also rejects NaN.
    if (!(tolerance > 0)) {
      throw IllegalArgumentException("Tolerance must be greater than zero")
    }
  }

  var state:Int = 0

}
