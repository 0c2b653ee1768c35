package com.ralralio.cordova.graphicannot

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import com.ralralio.cordova.graphicannot.PathCodec.extractBracketed
import com.ralralio.cordova.graphicannot.PathCodec.parseMatrix
import com.ralralio.cordova.graphicannot.PathCodec.parsePoints

/**
 * One shape of a drawing: the shape in its model space, and bounds, the rect of the view it was
 * drawn on, which maps that space onto the view showing it.
 */
internal class ShapeModel(val bounds: RectF, val form: GraphicShape) {
  val text: DrawableText? get() = form as? DrawableText

  /**
   * Reads graphics data: "R left top right bottom" sets the bounds of the shapes that follow; each
   * shape starts with "p id width alpha red green blue [matrix] [S kind] ..." and takes the path
   * lines after it. Selection kind 2 is a line, 5 an ellipse, 7 a text, 11 an arrow; other shapes
   * are paths.
   */
  object NvgParser {
    fun parse(data: String, models: MutableList<ShapeModel>) {
      models.clear()
      var bounds = RectF()
      var shapeLines: MutableList<String>? = null
      for (line in data.split('\n') + "") {
        if (line.startsWith("p ") || line.startsWith("R ") || line.isEmpty()) {
          shapeLines?.let { lines -> parseShape(lines)?.let { models.add(ShapeModel(bounds, it)) } }
          shapeLines = null
        }
        when {
          line.startsWith("R ") -> line.split(' ').let {
            if (it.size >= 5) bounds = RectF(it[1].toFloat(), it[2].toFloat(), it[3].toFloat(), it[4].toFloat())
          }
          line.startsWith("p ") -> shapeLines = mutableListOf(line)
          line.isNotEmpty() -> shapeLines?.add(line)
        }
      }
    }

    private fun parseShape(lines: List<String>): GraphicShape? {
      val header = lines[0]
      val tokens = header.split(' ', limit = 8)
      if (tokens.size < 7) return null
      val id = tokens[1].toInt()
      val width = tokens[2].toFloat()
      val color = Color.argb(tokens[3].toInt(), tokens[4].toInt(), tokens[5].toInt(), tokens[6].toInt())
      val extra = if (tokens.size > 7) tokens[7] else ""
      val matrix = Matrix()
      val stroked = lines.drop(1).any { it.startsWith("s") }
      val filled = lines.drop(1).any { it.startsWith("f") }
      val kind = extractBracketed(header, 'S', 0)?.toIntOrNull()
      if (kind == null) {
        val label = parseMatrix(extra, matrix)
        return DrawablePath(color, id, stroked, filled, width, matrix, label, lines)
      }
      parseMatrix(extra.substringBefore('[').trim(), matrix)
      val points = parsePoints(header)
      return when (kind) {
        2 -> if (points.size >= 2) DrawableLine(points[0], points[1], color, id, width, matrix) else null
        5 -> if (points.size >= 3) DrawableEllipse(points[0], points[1], points[2], color, id, stroked, filled, width, matrix) else null
        7 -> if (points.isNotEmpty()) DrawableText(points[0], DrawableText.decode(extractBracketed(header, 'T', 0) ?: ""),
            color, width, matrix) else null
        11 -> if (points.size >= 2) DrawableArrow(points[0], points[1], color, id,
            (extractBracketed(header, 'W', 0)?.toIntOrNull() ?: 100) / 100f, matrix) else null
        else -> DrawablePath(color, id, stroked, filled, width, matrix, "", lines)
      }
    }
  }
}
