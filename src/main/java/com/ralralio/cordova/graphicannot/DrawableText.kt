/*
 * Holds a text of one or more lines as a shape. The constructor splits the text on newlines into
 * TextLine rows, spaced by the paint's font spacing, and measures their bounds; draw and
 * approximate then work from those bounds. collectPoints writes the shape as one saved line with
 * the text escaped by encode, and decode reverses that escaping when the line is read back.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import app.listener.Vec2
import com.ralralio.cordova.graphicannot.PathCodec.appendColor
import com.ralralio.cordova.graphicannot.PathCodec.appendMatrix
import com.ralralio.cordova.graphicannot.PathCodec.appendPoints
import com.ralralio.cordova.graphicannot.PathCodec.appendSelection
import util.formatWidth
import util.withTransform

/**
 * Text placed at origin; each line is laid out below the previous one. Saved as
 * "p 0 size alpha red green blue [matrix] [S 7] [A x y] [T text]".
 */
internal class DrawableText(
    private val origin: Vec2,
    text: String,
    private val color: Int,
    private val textSize: Float,
    transform: Matrix
) : GraphicShape(false, true, 0f, transform) {

  /**
   * Offset of the row from origin, and its text; start and end are character offsets within that
   * row's text.
   */
  class TextLine(val x: Float, val y: Float, val text: String, val start: Int, val end: Int)

  val lines: MutableList<TextLine> = mutableListOf()
  /** Layout bounds relative to origin; null until updateLayoutBounds runs. */
  var bounds: RectF? = null
  var selectedLine = -1

  init {
    val paint = Paint()
    applyPaint(paint)
    // Each row sits one fontSpacing below the last, so a spacing of 28 puts the rows at y 0, 28
    // and 56.
    text.split('\n').forEachIndexed { i, l -> lines.add(TextLine(0f, i * paint.fontSpacing, l, 0, l.length)) }
    updateLayoutBounds(paint)
  }

  val text: String get() = lines.joinToString("\n") { it.text }

  fun applyPaint(paint: Paint) {
    paint.isAntiAlias = true
    paint.color = color
    paint.textSize = textSize
    paint.style = Paint.Style.FILL
  }

  fun updateLayoutBounds(paint: Paint) {
    // Starts one line high, so an empty text still has height; each row then extends it to that
    // row's measured right edge and bottom.
    val r = RectF(0f, 0f, 0f, paint.fontSpacing)
    for (line in lines) r.union(line.x + paint.measureText(line.text), line.y + paint.fontSpacing)
    bounds = r
  }

  /** The layout bounds in model space, before the transform. */
  fun layoutRect(): RectF {
    // Copies the bounds so the offset leaves the stored layout unchanged; before any layout, an
    // empty rect at origin is used.
    val r = RectF(bounds ?: RectF())
    r.offset(origin.x, origin.y)
    return r
  }

  override fun draw(canvas: Canvas, paint: Paint) {
    applyPaint(paint)
    canvas.withTransform(transform) {
      // ascent is negative, so subtracting it moves each baseline down and puts the top of the
      // row, not its baseline, at line.y.
      for (line in lines) drawText(line.text, origin.x + line.x, origin.y + line.y - paint.ascent(), paint)
    }
  }

  override fun approximate(tolerance: Float, strategy: Bezier.ApproxStrategy): FloatArray {
    val r = layoutRect()
    // A closed outline of the layout rect, five points with the first repeated, mapped through the
    // transform; tolerance and strategy play no part.
    val points = floatArrayOf(r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom, r.left, r.top)
    transform.mapPoints(points)
    return points
  }

  override fun collectPoints(points: ArrayList<String>) {
    points.add(StringBuilder().apply {
      // The path id is always 0, and the text size takes the width slot of the header.
      append('p').append(' ').append(0).append(' ').append(formatWidth(textSize)).append(' ')
      appendColor(color, this)
      if (!transform.isIdentity) {
        append(' ')
        appendMatrix(transform)
      }
      append(' ')
      // ShapeModel's parser reads selection kind 7 as a text.
      appendSelection(7, this)
      append(' ')
      appendPoints(origin)
      append(" [T ").append(encode(text)).append(']')
    }.toString())
  }

  companion object {
    /**
     * The backslash is escaped first so the backslashes added for newlines and brackets are not
     * doubled; escaping ] keeps the text from closing its [T ...] field early.
     */
    fun encode(text: String) = text.replace("\\", "\\\\").replace("\n", "\\n").replace("]", "\\]")

    fun decode(text: String): String {
      val out = StringBuilder()
      var i = 0
      while (i < text.length) {
        val c = text[i++]
        // A backslash before n becomes a newline, and before any other character it yields that
        // character; a lone backslash at the end is kept.
        if (c == '\\' && i < text.length) {
          val next = text[i++]
          out.append(if (next == 'n') '\n' else next)
        } else out.append(c)
      }
      return out.toString()
    }
  }
}
