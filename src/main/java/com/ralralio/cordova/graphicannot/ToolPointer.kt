/*
 * Implements a pointer tool for a canvas shape editor. It loads shapes from the edit stack, draws
 * them with a selection overlay, and turns press, drag and release gestures into selecting,
 * moving, rotating, scaling or point-editing shapes. Each shape has its own model-space bounds,
 * and every operation builds a Matrix between viewRect and those bounds to convert points, vectors
 * or radii. onPress sets the gesture state, onDrag uses it and onRelease resolves it, always
 * ending with cancel. boundingRect and the handle arrays persist between gestures and change only
 * through setBoundingRect, and commitChanges pushes the serialized shapes onto the edit stack.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import app.listener.EditStack
import app.listener.EditTool
import app.listener.Vec2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import util.boundsOf
import util.formatNumber
import util.intersectionPoint
import util.mapPoint
import util.mapRadius
import util.withTransform

/**
 * zoom is mutable only so onZoom can rescale boundingRect by the ratio of new to old zoom.
 */
internal class ToolPointer(private val lineWidth: Float,
                           private val strokeUnit: Float,
                           private val viewRect: RectF,
                           private val editStack: EditStack,
                           private var zoom: Float): EditTool {

  /**
   * Makes onStart parse the edit stack only once; reset clears it so the next onStart reloads the
   * models.
   */
  private var preemptiveDone = false

  /**
   * Set in onPress only when exactly one shape is selected and the press hits its stroke; drags
   * then go to that shape's own handles instead of transforming the selection.
   */
  private var selectedModel: ShapeModel? = null
  private var selectionRect: RectF? = null
  /**
   * Set when a press lands inside boundingRect but on no handle: a drag moves the selection, while
   * a release without a drag toggles rotateMode.
   */
  private var moveAll = false
  /**
   * Set by the first move, rotate or scale that is applied; it hides the overlay and handles in
   * draw, makes moves incremental, and makes onRelease commit.
   */
  private var transforming = false
  private var rotateMode = false
  /**
   * Fixed point for scaling, computed once per gesture so it does not drift as the box changes;
   * cancel clears it.
   */
  private var anchorPoint: Vec2? = null
  /**
   * View-space union of the selected shapes, or null when there is no selection box; set it only
   * via setBoundingRect so handleRects and handlePoints stay in step.
   */
  private var boundingRect: RectF? = null
  private var startPoint = Vec2()
  private var lastPoint = Vec2()

  companion object ShapeGeometry {

    // Each shape's form bounds are mapped from shape.bounds onto viewRect with FILL, so x and y
    // may scale differently; empty mapped boxes are skipped, and with no usable shapes an empty
    // RectF is returned.
    fun unionBounds(shapes: ArrayList<ShapeModel>,
                    viewRect: RectF,
                    strokeUnit: Float
    ): RectF {
      // Union of all shape bounds in view-space

      val result = RectF()
      // Reused across iterations; setRectToRect replaces its whole contents each time.
      val modelSpaceToViewSpace = Matrix()

      for (shape in shapes) {
        val surfaceRect = shape.bounds
        // Bounding box for the path in its own model-space
        val effectBounds = shape.form.getBounds(strokeUnit)
        // Map to view-space
        modelSpaceToViewSpace.setRectToRect(surfaceRect, viewRect, Matrix.ScaleToFit.FILL)
        // The map is only scale and translate, so the mapped box fits the shape exactly.
        modelSpaceToViewSpace.mapRect(effectBounds)
        if (effectBounds.isEmpty) continue

        if (result.isEmpty) result.set(effectBounds)
        else result.union(effectBounds)
      }

      return result
    }

    // Marquee hit test runs in the opposite direction to unionBounds: the selection rect is mapped
    // into each shape's model space and tested against the shape's flattened outline, an x,y float
    // array.
    fun filterHit(selection: RectF,
                  shapes: ArrayList<ShapeModel>,
                  viewRect: RectF,
                  strokeUnit: Float,
                  result: ArrayList<ShapeModel>
    ) {
      // filter by top-level bounds
      // filter by nearby bezier curve
      // filter by points

      val modelSpaceToViewSpace = Matrix()
      // Cleared first so the caller's list ends up holding only this call's hits.
      result.clear()

      for (shape in shapes) {
        // Selection rect mapped into the shape's model-space
        val surfaceRect = shape.bounds
        modelSpaceToViewSpace.setRectToRect(viewRect, surfaceRect, Matrix.ScaleToFit.FILL)
        val selectionRectModelSpace = RectF(selection).also { modelSpaceToViewSpace.mapRect(it) }

        val strategy = Bezier.ApproxStrategy.BEST_SPACED
        val drawnLine = shape.form.approximate(strokeUnit, strategy)
        var hit = false

        // Coarse reject: shapes whose outline box does not overlap the selection are never walked
        // point by point.
        if (boundsOf(drawnLine).intersect(selectionRectModelSpace)) {
          // A first point inside the rect is a hit at once; otherwise each segment from the
          // previous point is tested.
          if (!selectionRectModelSpace.contains(drawnLine[0], drawnLine[1])) {
            var lx = drawnLine[0]
            var ly = drawnLine[1]
            // Walks x,y pairs, so an array of 6 floats (3 points) tests segments p0-p1 at bi=2 and
            // p1-p2 at bi=4.
            for (bi in 2 until drawnLine.size step 2) {
              val x = drawnLine[bi]
              val y = drawnLine[bi + 1]
              // a point inside, or a segment crossing any side of the rect
              if (selectionRectModelSpace.contains(x, y)
                || intersectionPoint(selectionRectModelSpace.left, selectionRectModelSpace.top, selectionRectModelSpace.right, selectionRectModelSpace.top, lx, ly, x, y)
                || intersectionPoint(selectionRectModelSpace.right, selectionRectModelSpace.top, selectionRectModelSpace.right, selectionRectModelSpace.bottom, lx, ly, x, y)
                || intersectionPoint(selectionRectModelSpace.right, selectionRectModelSpace.bottom, selectionRectModelSpace.left, selectionRectModelSpace.bottom, lx, ly, x, y)
                || intersectionPoint(selectionRectModelSpace.left, selectionRectModelSpace.bottom, selectionRectModelSpace.left, selectionRectModelSpace.top, lx, ly, x, y)) {
                // The edge tests also catch a segment that passes right through the rect with both
                // ends outside.
                hit = true
                break
              }
              lx = x
              ly = y
            }
          } else hit = true
        }

        if (hit) result.add(shape)
      }
    }

  }

  // 8 handles around the selection
  private val handleSize = strokeUnit * 6
  /**
   * Handles are indexed clockwise from top-left: 0 NW, 1 N, 2 NE, 3 E, 4 SE, 5 S, 6 SW, 7 W, so
   * even indices are corners.
   */
  private val handleRects = Array(8) { RectF() }
  private val handlePoints = Array(8) { PointF() }
  /**
   * Rotation in degrees for each handle; draw reads only the even (corner) entries, so the NE icon
   * (index 2) is turned by -90.
   */
  private val handleAngles = floatArrayOf(
    -180f, -135f, -90f, -45f, 0f, 45f, 90f, 135f
  )
  /**
   * Icon drawn in local coordinates with its origin at the handle point; draw translates there and
   * rotates by handleAngles.
   */
  private val rotateIconPath = Path().apply {
    val s = handleSize * 1.5f
    moveTo(0f, s)             // bottom-left of arc
    quadTo(s * 0.9f, s * 0.9f, s, 0f)  // arc curving up to right
    moveTo(s * 0.3f, s * 0.8f)        // arrowhead
    lineTo(0f, s)
    lineTo(s * 0.3f, s * 1.2f)
    moveTo(s * 0.8f, s * 0.3f)
    lineTo(s, 0f)
    lineTo(s * 1.2f, s * 0.3f)
  }
  /**
   * -1 means no handle is active.
   */
  private var activeHandle = -1

  private val modelPaint = Paint().apply {
    style = Paint.Style.STROKE
    isAntiAlias = true
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
  }
  private val dashedPaint = Paint().apply {
    isAntiAlias = true
    strokeWidth = lineWidth * 2
    style = Paint.Style.STROKE
    pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
    color = Color.GREEN
  }
  private val handleFill = Paint().apply {
    isAntiAlias = true; strokeWidth = 0f
    style = Paint.Style.FILL; color = Color.BLACK
  }
  private val activeHandleFill = Paint().apply {
    isAntiAlias = true; strokeWidth = 0f
    style = Paint.Style.FILL; color = Color.RED
  }
  private val whiteStroke = Paint().apply {
    isAntiAlias = true; strokeWidth = strokeUnit * 1.0f
    style = Paint.Style.STROKE; color = Color.WHITE
  }
  private val blackStroke = Paint().apply {
    isAntiAlias = true; strokeWidth = strokeUnit * 1.5f
    style = Paint.Style.STROKE; color = Color.BLACK
  }
  private val activeStroke = Paint().apply {
    isAntiAlias = true; strokeWidth = strokeUnit * 1.5f
    style = Paint.Style.STROKE; color = Color.RED
  }
  /**
   * Wider white stroke drawn under the black or red icon so the icon stays visible on any
   * background.
   */
  private val whiteHalo = Paint().apply {
    isAntiAlias = true; strokeWidth = strokeUnit * 3.0f
    style = Paint.Style.STROKE; color = Color.WHITE
  }
  private val hoverFill = Paint().apply {
    isAntiAlias = true; strokeWidth = 0f
    style = Paint.Style.FILL; color = Color.WHITE
  }
  private val redFill = Paint().apply {
    isAntiAlias = true; strokeWidth = 0f
    style = Paint.Style.FILL; color = Color.RED
  }
  private val outlineStroke = Paint().apply {
    isAntiAlias = true; strokeWidth = strokeUnit * 1.0f
    style = Paint.Style.STROKE; color = Color.BLACK
  }

  /**
   * Current selection, filled by onRelease and read by the transform code; models holds every
   * shape in draw order, so the last one is on top.
   */
  val selectedModels = arrayListOf<ShapeModel>()
  val models = arrayListOf<ShapeModel>()

  override fun onStart(state: GraphicState) {
    if (!preemptiveDone) {
      ShapeModel.NvgParser.parse(editStack.load(), models)
      preemptiveDone = true
    }
  }

  /**
   * While transforming, only the marquee is drawn. A single selection gets its form overlay, and
   * the box handles are drawn only when no shape is being point-edited.
   */
  override fun draw(canvas: Canvas) {
    if (!transforming) {
      if (activeHandle < 0 && !transforming) {
        val solitary = selectedModels.singleOrNull()
        if (solitary != null) {
          modelSpaceToViewSpace.setRectToRect(solitary.bounds, viewRect, Matrix.ScaleToFit.FILL)
          solitary.form.drawOverlay(canvas, hoverFill, redFill, outlineStroke, handleSize, modelSpaceToViewSpace)
        }
      }

      if (selectedModel == null) {
        if (rotateMode) {
          boundingRect?.let { _ ->
            for (i in 0 until 8 step 2) {
              val paint = if (i == activeHandle) activeStroke else blackStroke
              val rp = handlePoints[i]
              val angle = handleAngles[i]

              // restoreToCount in finally keeps a throwing draw call from leaving the canvas
              // translated or rotated.
              val rs = canvas.save()
              try {
                canvas.translate(rp.x, rp.y)
                canvas.rotate(angle)

                canvas.drawPath(rotateIconPath, whiteHalo)
                canvas.drawPath(rotateIconPath, paint)
              }
              finally { canvas.restoreToCount(rs) }
            }
          }
        }
        else {
          boundingRect?.let { _ ->
            for (i in 0 until 8) {
              canvas.drawRect(handleRects[i], if (i == activeHandle) activeHandleFill else handleFill)
              canvas.drawRect(handleRects[i], whiteStroke)
            }
          }
        }
      }
    }

    selectionRect?.let { canvas.drawRect(it, dashedPaint) }
  }

  /**
   * Shared by draw, onPreemptiveDraw, onPress and the point-edit branch of onDrag; each use resets
   * it with setRectToRect first.
   */
  private val modelSpaceToViewSpace = Matrix()
  /**
   * Paints every model through its own model-to-view map, then the overlay, and always reports the
   * drawing as handled.
   */
  override fun onPreemptiveDraw(canvas: Canvas): Boolean {
    for (item in models) {
      modelSpaceToViewSpace.setRectToRect(item.bounds, viewRect, Matrix.ScaleToFit.FILL)
      canvas.withTransform(modelSpaceToViewSpace) { item.form.draw(this, modelPaint) }
    }

    draw(canvas)
    return true
  }

  /**
   * One radius, 20 strokeUnit, serves both the stroke hit test and the handle hit test. With
   * strokeUnit 2 it is 40 px (radiusSq 1600), so a press 30 px right of and 20 px below a handle
   * centre gives 900+400=1300 and hits.
   */
  override fun onPress(point: Vec2): Boolean {
    startPoint = point
    lastPoint = point
    val handleRadius = 20 * strokeUnit

    // Point editing is offered only for a single selection; mapRadius scales the touch radius into
    // the shape's model space.
    if (selectedModels.size == 1) {
      selectedModel = selectedModels.firstOrNull {
        modelSpaceToViewSpace.setRectToRect(viewRect, it.bounds, Matrix.ScaleToFit.FILL)
        it.form.hitsStroke(modelSpaceToViewSpace.mapPoint(point), handleRadius.mapRadius(modelSpaceToViewSpace))
      }
    }

    activeHandle = -1
    if (selectedModel == null) {
      // Check if pressing a resize/rotate handle
      val radiusSq = handleRadius * handleRadius
      handleRects.takeIf { boundingRect != null }?.let { rects ->
        if (rotateMode) {
          // In rotate mode only the corner handles respond, matching the corner icons draw shows.
          for (i in rects.indices step 2) {
            val rcx = rects[i].centerX()
            val rcy = rects[i].centerY()
            val dx = point.x - rcx
            val dy = point.y - rcy
            if (dx * dx + dy * dy <= radiusSq) {
              activeHandle = i
              break
            }
          }
        } else {
          for (i in rects.indices) {
            val rcx = rects[i].centerX()
            val rcy = rects[i].centerY()
            val dx = point.x - rcx
            val dy = point.y - rcy
            if (dx * dx + dy * dy <= radiusSq) {
              activeHandle = i
              break
            }
          }
        }
      }

      // A press inside the box that hits no handle arms a move of the whole selection.
      if (selectedModel == null && activeHandle < 0) {
        boundingRect?.let {
          if (it.contains(startPoint.x, startPoint.y)) moveAll = true
        }
      }
    }

    // True only when a shape stroke or a handle was hit; a moveAll or marquee press returns false.
    return !(selectedModel == null && activeHandle < 0)
  }

  override fun onDrag(point: Vec2): Boolean {
    var dragged = false

    val selected = selectedModel
    if (selected != null) {
      modelSpaceToViewSpace.setRectToRect(viewRect, selected.bounds, Matrix.ScaleToFit.FILL)
      // When the shape's form accepts the model-space point, the box is refreshed. transforming
      // stays false, so onRelease commits through the isSelectable branch.
      if (selected.form.hitsHandle(modelSpaceToViewSpace.mapPoint(point))) {
        setBoundingRect(ShapeGeometry.unionBounds(selectedModels, viewRect, strokeUnit))
        dragged = true
      }
    }
    else if (activeHandle < 0) {
      if (moveAll) {
        val moveThreshold = 5 * strokeUnit

        // Threshold is 5 strokeUnit. With strokeUnit 2 (100 squared), a drag from (0,0) to (6,8)
        // gives 36+64=100 and starts the move with delta (6,8); later steps use the delta from
        // lastPoint.
        if (transforming || point.distanceSq(startPoint) >= moveThreshold * moveThreshold) {
          val delta = if (transforming) point.subtract(lastPoint) else point.subtract(startPoint)
          val modelSpaceToViewSpace = Matrix()
          val modelSpaceToViewTranslator = FloatArray(2)
          for (item in selectedModels) {
            modelSpaceToViewSpace.setRectToRect(viewRect, item.bounds, Matrix.ScaleToFit.FILL)
            modelSpaceToViewTranslator[0] = delta.x
            modelSpaceToViewTranslator[1] = delta.y
            // mapVectors converts the view delta to a model delta without translation;
            // setTranslate then turns the matrix into just that shift.
            modelSpaceToViewSpace.mapVectors(modelSpaceToViewTranslator)
            modelSpaceToViewSpace.setTranslate(modelSpaceToViewTranslator[0], modelSpaceToViewTranslator[1])
            item.form.applyTransform(modelSpaceToViewSpace)
          }

          setBoundingRect(ShapeGeometry.unionBounds(selectedModels, viewRect, strokeUnit))
          transforming = true
          dragged = true
        }
      }
      else if (selectionRect != null || startPoint.distanceSq(point) >= (5 * strokeUnit) * (5 * strokeUnit)) {
        if (selectionRect == null) selectionRect = RectF()
        selectionRect!!.set(
          min(startPoint.x, point.x), min(startPoint.y, point.y),
          max(startPoint.x, point.x), max(startPoint.y, point.y)
        )
        dragged = true
      }
    }
    else if (rotateMode) {
      boundingRect?.let {
        val ptr = point
        val center = Vec2(it.centerX(), it.centerY())
        val v1 = lastPoint.subtract(center)
        val v2 = ptr.subtract(center)

        val sinTheta = v1.x * v2.y - v1.y * v2.x
        val cosTheta = v1.y * v2.y + v1.x * v2.x
        val angle = atan2(sinTheta, cosTheta) * 180f / PI.toFloat()

        var modelSpaceToViewCenter = FloatArray(2)
        val modelSpaceToViewSpace = Matrix()

        for (model in selectedModels) {
          // modelSpaceToView is for mapping center, not the whole shape
          modelSpaceToViewSpace.setRectToRect(viewRect, model.bounds, Matrix.ScaleToFit.FILL)

          modelSpaceToViewCenter[0] = center.x
          modelSpaceToViewCenter[1] = center.y
          // The view-space centre is mapped into each model's space so each shape rotates about
          // the same visual point.
          modelSpaceToViewSpace.mapPoints(modelSpaceToViewCenter)

          modelSpaceToViewSpace.setRotate(angle, modelSpaceToViewCenter[0], modelSpaceToViewCenter[1])
          model.form.applyTransform(modelSpaceToViewSpace)
        }

        setBoundingRect(ShapeGeometry.unionBounds(selectedModels, viewRect, strokeUnit))
        transforming = true
        dragged = true
      }
    }
    else {
      // Anchor is the union corner opposite the dragged handle: 2 (NE) uses left-bottom, 6 (SW)
      // uses right-top, 0, 1 and 7 use right-bottom, and the rest use left-top.
      val anchor = anchorPoint ?: run {
        val union = ShapeGeometry.unionBounds(selectedModels, viewRect, strokeUnit)
        val c: Vec2 = when (activeHandle) {
          2 -> Vec2(union.left, union.bottom)  // NE handle: anchor SW
          6 -> Vec2(union.right, union.top)    // SW handle: anchor NE
          0, 1, 7 -> Vec2(union.right, union.bottom) // NW, N, W: anchor SE
          else -> Vec2(union.left, union.top) // E, SE, S: anchor NW
        }
        anchorPoint = c
        c
      }

      val ai = activeHandle
      val hr = handleRects[ai]
      val ecx = hr.centerX()
      val ecy = hr.centerY()
      // Scale is the pointer's offset from the anchor divided by the handle centre's offset.
      // Handles 1 and 5 scale only y, 3 and 7 only x, and pointer moves within 1 px of the anchor
      // are ignored.
      val scale: Vec2 = (if (ai == 1 || ai == 5) {
        if (abs(point.y - anchor.y) >= 1f) Vec2(1f, (point.y - anchor.y) / (ecy - anchor.y)) else null
      } else if (ai == 3 || ai == 7) {
        if (abs(point.x - anchor.x) >= 1f) Vec2((point.x - anchor.x) / (ecx - anchor.x), 1f) else null
      } else {
        if (abs(point.y - anchor.y) >= 1f && abs(point.x - anchor.x) >= 1f) {
          val sx = (point.x - anchor.x) / (ecx - anchor.x)
          val sy = (point.y - anchor.y) / (ecy - anchor.y)
          // Corners scale uniformly, using whichever of sx or sy moves the handle centre nearer
          // the pointer. Anchor (0,0), centre (200,100), pointer (300,120) give sx 1.5 (distance²
          // 900) and sy 1.2 (3600), so 1.5 wins.
          val ix = sx * ecx + (1f - sx) * anchor.x
          val iy = sx * ecy + (1f - sx) * anchor.y
          val jx = sy * ecx + (1f - sy) * anchor.x
          val jy = sy * ecy + (1f - sy) * anchor.y
          if ((ix - point.x) * (ix - point.x) + (iy - point.y) * (iy - point.y)
            <= (jx - point.x) * (jx - point.x) + (jy - point.y) * (jy - point.y)) Vec2(sx, sx) else Vec2(sy, sy)
        } else null
      }) ?: run {
        // No usable scale: only lastPoint advances, and the drag is reported as not applied.
        lastPoint = point
        return dragged
      }
      val asx = scale.x
      val asy = scale.y

      val modelSpaceToViewSpace = Matrix()
      // Shadows the parameter only inside this branch; it holds the anchor mapped into each
      // model's space.
      val point = FloatArray(2)
      for (it in selectedModels) {
        modelSpaceToViewSpace.setRectToRect(viewRect, it.bounds, Matrix.ScaleToFit.FILL)
        point[0] = anchor.x
        point[1] = anchor.y
        modelSpaceToViewSpace.mapPoints(point)
        modelSpaceToViewSpace.setScale(asx, asy, point[0], point[1])
        it.form.applyTransform(modelSpaceToViewSpace)
      }

      setBoundingRect(ShapeGeometry.unionBounds(selectedModels, viewRect, strokeUnit))
      transforming = true
      dragged = true

      // A negative scale means the pointer crossed the anchor and flipped the shapes, so the
      // opposite handle (1 to 5, 6 to 2) continues the drag.
      if (scale.x < 0 || scale.y < 0) {
        activeHandle = (activeHandle + 4) % 8
      }
    }

    lastPoint = point
    return dragged
  }

  /**
   * An exception cancels the gesture state and is rethrown; otherwise the gesture is always
   * cancelled and the result is true if cancel or a branch handled it.
   */
  override fun onRelease(point: Vec2): Boolean {
    var handled = false
    try {
      val selected = selectedModel
      if (selected != null) {
        if (selected.form.isSelectable()) {
          commitChanges()
          handled = true
        }
      }
      else if (transforming) {
        commitChanges()
        handled = true
      }
      else {
        // True when the selection was non-empty before; it is compared below so the listener fires
        // only when the selection switches between empty and non-empty.
        val wasEmpty = selectedModels.isNotEmpty() // marker for change broadcast
        val rect = selectionRect
        if (rect != null) {
          selectedModels.clear()
          ShapeGeometry.filterHit(rect, models, viewRect, strokeUnit, selectedModels)
          // An empty marquee clears the box; a hit switches back to scale handles.
          setBoundingRect(if (selectedModels.isEmpty()) null
          else {
            rotateMode = false
            ShapeGeometry.unionBounds(selectedModels, viewRect, strokeUnit)
          })
          handled = true
        }
        else if (moveAll) {
          // Reached only by a tap inside the box, since a real move set transforming; it toggles
          // rotate and scale handles.
          rotateMode = !rotateMode
          handled = true
        }
        else if (activeHandle < 0){
          // tap outside the selection, deselect
          if (boundingRect?.contains(point.x, point.y) == false) setBoundingRect(null)

          if (boundingRect == null) {
            val modelSpaceToViewSpace = Matrix()
            // Reversed so the topmost shape wins; containsPoint is tested in model space with a
            // strokeUnit tolerance.
            val model = models.reversed().firstOrNull {
              modelSpaceToViewSpace.setRectToRect(viewRect, it.bounds, Matrix.ScaleToFit.FILL)
              it.form.containsPoint(modelSpaceToViewSpace.mapPoint(point), strokeUnit)
            }

            selectedModels.clear()
            if (model != null) {
              selectedModels.add(model)
              setBoundingRect(ShapeGeometry.unionBounds(selectedModels, viewRect, strokeUnit))
              rotateMode = false
            }
            handled = true
          }
        }
        if (wasEmpty != selectedModels.isNotEmpty()) editStack.changeListener?.invoke()
      }
    }
    catch (e: Throwable) {
      cancel()
      throw e
    }
    return cancel() || handled
  }

  /**
   * Serializes every model, not just the selection. An "R left top right bottom" line is written
   * whenever a shape's bounds differ from the previous shape's, followed by that form's points,
   * and the whole list is pushed as one edit.
   */
  fun commitChanges() {
    val surfaceTreeNvg = arrayListOf<String>()
    var lastSurfaceRect = RectF()
    for (item in models) {
      val surfaceRect = item.bounds
      if (surfaceRect != lastSurfaceRect) {
        surfaceTreeNvg += buildString {
          append("R ")
          append(formatNumber(surfaceRect.left)); append(" ")
          append(formatNumber(surfaceRect.top)); append(" ")
          append(formatNumber(surfaceRect.right)); append(" ")
          append(formatNumber(surfaceRect.bottom))
        }
        lastSurfaceRect = surfaceRect
      }
      item.form.collectPoints(surfaceTreeNvg)
    }
    editStack.push(surfaceTreeNvg)
  }

  /**
   * Null keeps the stale handle arrays, which draw and onPress skip because boundingRect is null.
   * For box (100,100,200,200) and handleSize 12, cornerSize is 6, hr[0] becomes (82,82,94,94) and
   * hr[1] becomes (144,82,156,94).
   */
  fun setBoundingRect(x: RectF?) {
    boundingRect = x
    val hp = handlePoints
    val hr = handleRects
    x?.let {
      // Corner handles: square handle (Inner and outer)
      val cornerSize = handleSize * 0.5f
      val innerLeft = it.left - cornerSize
      val innerTop = it.top - cornerSize
      val innerRight = it.right + cornerSize
      val innerBottom = it.bottom + cornerSize
      val outerLeft = innerLeft - handleSize
      val outerTop = innerTop - handleSize
      val outerRight = innerRight + handleSize
      val outerBottom = innerBottom + handleSize
      val centerX = it.centerX()
      val centerY = it.centerY()
      val sideLeft = centerX - cornerSize
      val sideTop = centerY - cornerSize
      val sideRight = centerX + cornerSize
      val sideBottom = centerY + cornerSize

      // Positions
      hp[0].set(it.left, it.top)
      hp[1].set(centerX, it.top)
      hp[2].set(it.right, it.top)
      hp[3].set(it.right, centerY)
      hp[4].set(it.right, it.bottom)
      hp[5].set(centerX, it.bottom)
      hp[6].set(it.left, it.bottom)
      hp[7].set(it.left, centerY)

      // Touch handle area rects
      hr[0].set(outerLeft, outerTop, innerLeft, innerTop)
      hr[1].set(sideLeft, outerTop, sideRight, innerTop)
      hr[2].set(innerRight, outerTop, outerRight, innerTop)
      hr[3].set(innerRight, sideTop, outerRight, sideBottom)
      hr[4].set(innerRight, innerBottom, outerRight, outerBottom)
      hr[5].set(sideLeft, innerBottom, sideRight, outerBottom)
      hr[6].set(outerLeft, innerBottom, innerLeft, outerBottom)
      hr[7].set(outerLeft, sideTop, innerLeft, sideBottom)
    }
  }

  /**
   * Clears per-gesture state but keeps the selection, boundingRect and rotateMode; returns true
   * only if a handle or a marquee was active.
   */
  override fun cancel(): Boolean {
    selectedModel = null
    moveAll = false
    transforming = false
    anchorPoint = null
    var cancelled = false
    if (activeHandle >= 0) { activeHandle = -1; cancelled = true }
    if (selectionRect != null) { selectionRect = null; cancelled = true }
    return cancelled
  }

  override fun isLocked() = false
  override fun getFocusRect(): Rect? = null
  /**
   * Scales the box about the origin by newZoom/zoom, so going from zoom 1 to 2 moves left 50 to
   * 100; the models are left as they are.
   */
  override fun onZoom(newZoom: Float): Boolean {
    boundingRect?.let { setBoundingRect(RectF(
      it.left * (newZoom / zoom),
      it.top * (newZoom / zoom),
      it.right * (newZoom / zoom),
      it.bottom * (newZoom / zoom)
    )) }

    zoom = newZoom

    return true
  }
  /**
   * Clears the selection and all models and forces a reparse on the next onStart; rotateMode is
   * left as it is.
   */
  override fun reset(): Boolean {
    var reset = cancel()
    if (boundingRect != null) setBoundingRect(null).also { reset = true }

    selectedModels.clear()
    models.clear()
    preemptiveDone = false

    return reset
  }
}
