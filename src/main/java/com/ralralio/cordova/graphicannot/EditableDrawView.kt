/*
 * An editable text view used as a drawing surface: touches go to the active EditTool, and the view
 * repaints only when the tool reports a change. The EditStack holds the graphics data and undo
 * history, and NVGRenderer draws that data into contentRect. GraphicState changes arrive through
 * applyState, which swaps tools only when needed. When the text tool is active, typed text is
 * rebuilt into that tool's text lines.
 */
package com.ralralio.cordova.graphicannot

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import app.listener.EditStack
import app.listener.EditTool
import app.listener.Vec2

/**
 * A View which supports editing drawings
 */
@SuppressLint("ViewConstructor")
internal class EditableDrawView(context: Context, val editStack: EditStack,
                                toolStateOverrideCallback: (GraphicState) -> Unit)
  : AppCompatEditText(context, null) {

  private var scale = 1f
  /**
   * True only when the active tool is a ToolPointer whose selectedModels list is non-empty; any
   * other tool gives false.
   */
  val hasSelection: Boolean get() = activeTool.let { (it as? ToolPointer)?.selectedModels?.isNotEmpty() ?: false }
  /**
   * Redo needs an entry after the current index, so history size 3 with index 2 gives false.
   */
  val canRedo get() = editStack.index < editStack.history.size - 1
  val canUndo get() = editStack.index > 0
  val canClear get() = editStack.canClear()
  val graphicsData: CharSequence get() = editStack.data
  val focusRect: Rect? get() = activeTool.getFocusRect()

  private val renderer = NVGRenderer()
  private val contentRect = RectF()
  /**
   * The factory gets the same contentRect object that onLayout resizes and that onDraw passes to
   * the renderer, so every tool it builds shares the current content area.
   */
  private val toolFactory: (GraphicState.ToolName, GraphicState.ShapeName, Float) -> EditTool =
      ToolFactory(DisplayScale.computeScale(context), context.resources.displayMetrics.density,
          contentRect, editStack, this, toolStateOverrideCallback)
  private var toolName = GraphicState.ToolName.Pencil
  private var shapeName = GraphicState.ShapeName.Freehand
  var activeTool: EditTool = toolFactory(toolName, shapeName, scale)

  init {
    setBackgroundResource(android.R.color.transparent)
    isFocusable = true
    isFocusableInTouchMode = true
    setWillNotDraw(false)
  }

  fun applyState(state: GraphicState) {
    val stateToolName = state.toolName
    val stateShapeName = state.shapeName
    // Pencil and Marker tools also count as different when only one of the two shapes is Freehand,
    // so Pencil/Freehand to Pencil/Line builds a new tool. For other tools, matching names keep
    // the current tool.
    val sameTool = toolName == stateToolName && (
        (toolName != GraphicState.ToolName.Pencil && toolName != GraphicState.ToolName.Marker)
            || (shapeName == GraphicState.ShapeName.Freehand) == (stateShapeName == GraphicState.ShapeName.Freehand))
    if (!sameTool) {
      val newTool = toolFactory(stateToolName, stateShapeName, scale)
      // The old tool is reset before it is replaced, and the view repaints if the reset changed
      // anything.
      if (activeTool.reset()) {
        invalidate()
      }
      activeTool = newTool
    }
    toolName = stateToolName
    shapeName = stateShapeName
    // onStart runs on every call, even when the tool was kept, so the tool always picks up the new
    // state.
    activeTool.onStart(state)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    // When the tool draws preemptively, the stored content and the tool's normal drawing are both
    // skipped for this frame.
    if (!activeTool.onPreemptiveDraw(canvas)) {
      val content = editStack.data
      if (content.length > 0) {
        renderer.render(canvas, content, contentRect)
      }
      activeTool.draw(canvas)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    if (changed) {
      // The content area is the view's own size at the origin. Any gesture in progress is
      // cancelled because its coordinates may no longer match the new size.
      contentRect.set(0f, 0f, (right - left).toFloat(), (bottom - top).toFloat())
      activeTool.cancel()
    }
  }

  /**
   * Returning false skips the base EditText scrolling, so the drawing stays in place as the cursor
   * moves.
   */
  override fun bringPointIntoView(offset: Int) = false

  override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter)
    val tool = activeTool
    if (tool is ToolText) {
      tool.form?.text?.run {
        val contentText = text?.toString() ?: ""
        lines.clear()
        val paint = Paint()
        applyPaint(paint)
        val lineHeight = paint.fontSpacing
        // Each line of the field's text gets its own TextLine, stacked one font spacing apart;
        // "ab\ncd" with a spacing of 20 gives lines at y 0 and y 20.
        contentText.split('\n').mapIndexed { i, l -> DrawableText.TextLine(0f, i * lineHeight, l, 0, l.length) }.let { lines.addAll(it) }
        // Bounds and line selection are cleared before updateLayoutBounds runs with the same paint
        // that set the line height.
        bounds = null
        selectedLine = -1
        updateLayoutBounds(paint)
      }
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    val inputPoint = Vec2(event.x, event.y)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> if (activeTool.onPress(inputPoint))
        invalidate()
      MotionEvent.ACTION_MOVE -> if (activeTool.onDrag(inputPoint))
        invalidate()
      MotionEvent.ACTION_UP -> if (activeTool.onRelease(inputPoint))
        invalidate()
      // A second finger going down is handled like a cancel, so gestures stay single-touch.
      MotionEvent.ACTION_CANCEL,
      MotionEvent.ACTION_POINTER_DOWN -> if (activeTool.cancel())
        invalidate()
    }
    // Every event is consumed, so the view keeps receiving the rest of each gesture.
    return true
  }

  private object DisplayScale {
    fun computeScale(context: Context): Float {
      val metrics = context.resources.displayMetrics
      val w = metrics.widthPixels
      val h = metrics.heightPixels
      val dpi = metrics.densityDpi.toFloat()
      // screen size relative to a 5.82 x 7.76 inch reference, never above 1
      val smallestScale = Math.min(Math.min(w, h) / dpi / 5.82f, Math.max(w, h) / dpi / 7.76f)
      // For 1080x1920 px at 480 dpi, the ratios are 2.25/5.82≈0.387 and 4/7.76≈0.515; the smaller
      // one times density 3 gives ≈1.16.
      return Math.min(1f, smallestScale) * metrics.density
    }
  }

  companion object {
    private const val DEFAULT_FLAG = 0
  }
}
