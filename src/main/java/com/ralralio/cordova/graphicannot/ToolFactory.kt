/*
 * Picks the edit tool for a tool name and shape, and implements the pen and shape tools. Each of
 * these tools takes its colour and width from the state in onStart, then follows the press, drag
 * and release calls. On release it turns the stroke into a shape, and commitShape appends that
 * shape's lines to the edit stack after a bounds line for the current content rect.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import app.listener.EditStack
import app.listener.EditTool
import app.listener.Vec2
import com.ralralio.cordova.graphicannot.GraphicState.ShapeName
import com.ralralio.cordova.graphicannot.GraphicState.ToolName
import util.formatCoordinate
import util.formatNumber

/**
 * Makes the tool for a tool name and shape at a zoom level. scale turns the width table values
 * into view pixels, density the pointer's handle sizes.
 */
internal class ToolFactory(
    private val scale: Float,
    private val density: Float,
    private val contentRect: RectF,
    private val editStack: EditStack,
    private val view: EditableDrawView,
    private val toolStateOverrideCallback: (GraphicState) -> Unit
) : (ToolName, ShapeName, Float) -> EditTool {

  /**
   * The pointer gets density for both of its first two arguments; any other non-text tool is a pen
   * for Freehand and a shape tool for every other shape.
   */
  override fun invoke(toolName: ToolName, shapeName: ShapeName, zoom: Float): EditTool = when (toolName) {
    ToolName.Pointer -> ToolPointer(density, density, contentRect, editStack, zoom)
    ToolName.Text -> ToolText(scale, contentRect, editStack, view)
    else -> if (shapeName == ShapeName.Freehand) ToolPen(scale, contentRect, editStack)
    else ToolShape(scale, contentRect, editStack)
  }

  companion object {
    /** Adds the shape, in the space of the view's current content rect, to the drawing. */
    fun commitShape(editStack: EditStack, contentRect: RectF, form: GraphicShape) {
      // Blank lines are dropped from the loaded data before the new lines are added, and the whole
      // list is pushed as one edit.
      val lines = ArrayList(editStack.load().split('\n').filter { it.isNotEmpty() })
      // Each committed shape gets its own R line, so the parser maps it from the rect it was drawn
      // in, even if the view changed between shapes.
      lines.add("R ${formatNumber(contentRect.left)} ${formatNumber(contentRect.top)} " +
          "${formatNumber(contentRect.right)} ${formatNumber(contentRect.bottom)}")
      form.collectPoints(lines)
      editStack.push(lines)
    }
  }
}

/** Colour, width and path id of the pencil or marker a state selects. */
internal abstract class PenToolBase(private val scale: Float) : EditTool {
  protected var color = 0
  protected var width = 1f
  protected var pathId = 0
  protected var shapeName = ShapeName.Freehand
  protected val paint = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.STROKE
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
  }

  override fun onStart(state: GraphicState) {
    val marker = state.toolName == ToolName.Marker
    // The marker colour table can be shorter, so an ordinal past its end uses the last marker
    // colour.
    color = if (marker) GraphicState.markerColorValues[minOf(state.strokeColor.ordinal, GraphicState.markerColorValues.size - 1)]
    else GraphicState.colorValues[state.strokeColor.ordinal]
    // Table value times scale: a value of 2 at scale 1.5 gives a 3 px stroke.
    width = (if (marker) GraphicState.markerWidthValues else GraphicState.penWidthValues)[state.strokeWidth.ordinal] * scale
    // The tool's ordinal serves as the saved path id.
    pathId = state.toolName.ordinal
    shapeName = state.shapeName
  }

  override fun onPreemptiveDraw(canvas: Canvas) = false
  override fun isLocked() = false
  override fun getFocusRect(): Rect? = null
  override fun onZoom(newZoom: Float) = false
  override fun reset() = cancel()
}

/** Freehand pencil or marker: the drag becomes a path of line segments. */
internal class ToolPen(scale: Float, private val contentRect: RectF, private val editStack: EditStack) : PenToolBase(scale) {
  private val points = arrayListOf<Vec2>()
  private val path = Path()

  override fun draw(canvas: Canvas) {
    if (points.isEmpty()) return
    paint.color = color
    paint.strokeWidth = width
    path.rewind()
    path.moveTo(points[0].x, points[0].y)
    for (p in points) path.lineTo(p.x, p.y)
    canvas.drawPath(path, paint)
  }

  override fun onPress(point: Vec2): Boolean {
    points.clear()
    points.add(point)
    return true
  }

  override fun onDrag(point: Vec2): Boolean {
    // A point less than 1 px from the last one is skipped, which keeps the path short; a drag with
    // no press before it is ignored.
    if (points.isEmpty() || points.last().distanceSq(point) < 1f) return false
    points.add(point)
    return true
  }

  override fun onRelease(point: Vec2): Boolean {
    if (points.isEmpty()) return false
    // Adds the release point only if the drag did not already end there.
    if (points.last() != point) points.add(point)
    val lines = arrayListOf("")
    lines.add("m ${formatCoordinate(points[0].x)} ${formatCoordinate(points[0].y)}")
    // a tap still leaves a dot
    for (p in if (points.size > 1) points.drop(1) else points) lines.add("l ${formatCoordinate(p.x)} ${formatCoordinate(p.y)}")
    // The s line is what ShapeModel's parser reads as the stroked flag.
    lines.add("s")
    points.clear()
    ToolFactory.commitShape(editStack, contentRect, DrawablePath(color, pathId, true, false, width, Matrix(), "", lines))
    return true
  }

  override fun cancel(): Boolean {
    val had = points.isNotEmpty()
    points.clear()
    return had
  }
}

/** Line, arrow, rectangle or ellipse drawn from the press point to the release point. */
internal class ToolShape(scale: Float, private val contentRect: RectF, private val editStack: EditStack) : PenToolBase(scale) {
  private var start: Vec2? = null
  private var form: GraphicShape? = null

  private fun makeForm(start: Vec2, end: Vec2): GraphicShape = when (shapeName) {
    ShapeName.Line -> DrawableLine(start, end, color, pathId, width, Matrix())
    // The arrow is given a quarter of the stroke width.
    ShapeName.Arrow -> DrawableArrow(start, end, color, pathId, width / 4f, Matrix())
    // The ellipse starts collapsed at start and then receives end through its onPress.
    ShapeName.Ellipse -> DrawableEllipse(start, start, start, color, pathId, true, false, width, Matrix()).also { it.onPress(end) }
    else -> DrawablePath(color, pathId, true, false, width, Matrix(), "", listOf("",
        "m ${formatCoordinate(start.x)} ${formatCoordinate(start.y)}",
        "l ${formatCoordinate(end.x)} ${formatCoordinate(start.y)}",
        "l ${formatCoordinate(end.x)} ${formatCoordinate(end.y)}",
        "l ${formatCoordinate(start.x)} ${formatCoordinate(end.y)}",
        "z", "s"))
  }

  override fun draw(canvas: Canvas) {
    form?.draw(canvas, paint)
  }

  override fun onPress(point: Vec2): Boolean {
    start = point
    form = null
    // Returns false because nothing is shown until the first drag.
    return false
  }

  override fun onDrag(point: Vec2): Boolean {
    val s = start ?: return false
    // The preview shape is rebuilt on every drag.
    form = makeForm(s, point)
    return true
  }

  override fun onRelease(point: Vec2): Boolean {
    val s = start ?: return false
    start = null
    form = null
    // A release less than 1 px from the press adds nothing but still reports the event as handled.
    if (s.distanceSq(point) < 1f) return true
    ToolFactory.commitShape(editStack, contentRect, makeForm(s, point))
    return true
  }

  override fun cancel(): Boolean {
    val had = form != null
    start = null
    form = null
    return had
  }
}
