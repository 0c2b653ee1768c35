/*
 * Encodes shape data as space-separated text and reads it back. Colors are written as ARGB
 * integers, and selections and point lists are written as bracketed operations. Matrices become
 * six fixed-point values that parseMatrix and setMatrixFromArgs decode in the same order.
 * extractBracketed finds an operation's body, while parseInts and parsePoints turn bodies into
 * numbers.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import app.listener.Vec2
import kotlin.math.roundToLong

/**
 * Writes and reads the operations of the graphics data. Operands are separated by spaces,
 * bracketed operations start with their operator character and fixed point values are scaled by 10000.
 */
object PathCodec {
  const val ROTATE_TRANSFORM = 'A'

  /**
   * 1.23456 becomes 12346.
   */
  fun toFixedPoint(float: Float): Long = (float * 10000).roundToLong()

  /**
   * A placeholder shape holding lines that are already encoded; it draws nothing, has empty bounds
   * and no approximation, and is never hit because it is neither stroked nor filled.
   */
  class LinePathShape(val pathLines: List<String>) : GraphicShape(false, false, 0f, Matrix()) {
    override fun draw(canvas: Canvas, paint: Paint) {}
    override fun getBounds(tolerance: Float) = RectF()
    override fun approximate(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray = FloatArray(0)
    override fun collectPoints(points: ArrayList<String>) {
      points.addAll(pathLines)
    }
  }

  fun appendColor(color: Int, builder: StringBuilder) {
    builder.append(Color.alpha(color))
        .append(' ')
        .append(Color.red(color))
        .append(' ')
        .append(Color.green(color))
        .append(' ')
        .append(Color.blue(color))
  }

  fun appendSelection(index: Int, builder: StringBuilder) {
    builder.append('[')
        .append('S')
        .append(' ')
        .append(index)
        .append(']')
  }

  fun StringBuilder.appendMatrix(matrix: Matrix) {
    val values = FloatArray(9)
    matrix.getValues(values)
    // Only the six affine entries are written; the perspective row is dropped.
    append(toFixedPoint(values[Matrix.MSCALE_X]))
        .append(' ')
        .append(toFixedPoint(values[Matrix.MSKEW_Y]))
        .append(' ')
        .append(toFixedPoint(values[Matrix.MSKEW_X]))
        .append(' ')
        .append(toFixedPoint(values[Matrix.MSCALE_Y]))
        .append(' ')
        .append(toFixedPoint(values[Matrix.MTRANS_X]))
        .append(' ')
        .append(toFixedPoint(values[Matrix.MTRANS_Y]))
  }

  /**
   * Coordinates are rounded to whole numbers, not fixed point, so Vec2(1.6, -2.4) writes "[A 2
   * -2]".
   */
  fun StringBuilder.appendPoints(vararg points: Vec2) {
    val op = this
    op.append('[').append(ROTATE_TRANSFORM)
    for (point in points) {
      op.append(' ')
          .append(point.x.roundToLong())
          .append(' ')
          .append(point.y.roundToLong())
    }
    op.append(']')
  }

  /**
   * Searches from start for "[operator " and returns the text up to the first ']' with no
   * backslash before it, turning "\]" back into "]"; "[T a\]b]" gives "a]b". Returns null when the
   * token or its closing bracket is missing.
   */
  fun extractBracketed(line: String, operator: Char, start: Int): String? {
    val token = "[" + operator + " "
    val tokenStart = line.indexOf(token, start)
    if (tokenStart >= 0) {
      var tokenEnd = line.indexOf(']', tokenStart + token.length)
      var escaped = false
      while (tokenEnd > 0) {
        if (line[tokenEnd - 1] == '\\') {
          escaped = true
          tokenEnd = line.indexOf(']', tokenEnd + 1)
        } else {
          val bracketed = line.substring(tokenStart + token.length, tokenEnd)
          return if (escaped)
            bracketed.replace("\\]", "]")
          else
            bracketed
        }
      }
    }
    return null
  }

  /**
   * Reads signed decimal integers after the first two characters, separated by single spaces.
   * Reading stops at a newline, a non-digit, expectCount values or a full args array. With "M 10
   * -20 30" and expectCount 2, args gets 10 and -20 and the result is 2. Returns 0 for an empty
   * array or a zero count.
   */
  fun parseInts(op: String, expectCount: Int, args: IntArray): Int {
    if (args.isNotEmpty() && expectCount != 0) {
      val opLength = op.length
      var i = 2
      var count = 0
      while (i < opLength) {
        var c = op[i++]
        if (c == '\n') {
          break
        }
        if (c == ' ') {
          if (i == opLength)
            return count
          c = op[i++]
        }
        val negative: Int
        if (c == '-') {
          if (i == opLength)
            return count
          c = op[i++]
          negative = -1
        } else {
          negative = 1
        }
        if (c !in '0'..'9') {
          break
        }
        var number = 0
        do {
          number = number * 10 + (c - '0')
          if (i == opLength) {
            break
          }
          c = op[i++]
        } while (c in '0'..'9')
        // a terminator other than a space is read again by the next pass
        if (c != ' ') {
          i--
        }
        if (count < args.size) {
          args[count++] = negative * number
        }
        if (count == expectCount || count == args.size) {
          return count
        }
      }
      return count
    }
    return 0
  }

  fun parsePoints(op: String): ArrayList<Vec2> {
    val points = ArrayList<Vec2>()
    val pointList = extractBracketed(op, ROTATE_TRANSFORM, 0)
        ?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()
    // Values are paired in order; an odd trailing value is ignored, and a missing operation gives
    // an empty list.
    for (l in 0 until pointList.size - 1 step 2) {
      points.add(Vec2(pointList[l].toFloat(), pointList[l + 1].toFloat()))
    }
    return points
  }

  fun setMatrixFromArgs(matrix: Matrix, args: IntArray, tmpValues: FloatArray, firstArg: Int) {
    tmpValues[Matrix.MSCALE_X] = args[firstArg + 0] / 10000f
    tmpValues[Matrix.MSKEW_Y] = args[firstArg + 1] / 10000f
    tmpValues[Matrix.MSKEW_X] = args[firstArg + 2] / 10000f
    tmpValues[Matrix.MSCALE_Y] = args[firstArg + 3] / 10000f
    tmpValues[Matrix.MTRANS_X] = args[firstArg + 4] / 10000f
    tmpValues[Matrix.MTRANS_Y] = args[firstArg + 5] / 10000f
    // Only the last perspective entry is set here; the other two keep whatever tmpValues already
    // holds.
    tmpValues[Matrix.MPERSP_2] = 1f
    matrix.setValues(tmpValues)
  }

  fun parseMatrix(extra: String, matrix: Matrix): String {
    var extra1 = extra
    // Text that contains a bracketed operation is returned unchanged and is never read as a
    // matrix.
    if (extra1.isNotEmpty() && !extra1.contains('[')) {
      // The limit keeps everything after the sixth value as one piece. "10000 0 0 10000 500000 0
      // rest" sets unit scale and x translation 50, then returns "rest". A non-numeric value
      // throws NumberFormatException.
      val matrixValues = extra1.split(' ', limit = 7)
      if (matrixValues.size >= 6) {
        val values = kotlin.FloatArray(9)
        values[Matrix.MSCALE_X] = matrixValues[0].toLong() / 10000f
        values[Matrix.MSKEW_Y] = matrixValues[1].toLong() / 10000f
        values[Matrix.MSKEW_X] = matrixValues[2].toLong() / 10000f
        values[Matrix.MSCALE_Y] = matrixValues[3].toLong() / 10000f
        values[Matrix.MTRANS_X] = matrixValues[4].toLong() / 10000f
        values[Matrix.MTRANS_Y] = matrixValues[5].toLong() / 10000f
        values[Matrix.MPERSP_2] = 1f
        matrix.setValues(values)
        extra1 = if (matrixValues.size > 6) matrixValues[6] else ""
      }
    }
    return extra1
  }
}
