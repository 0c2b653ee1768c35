/*
 * Each press first commits any text in progress, then opens a new empty text at the point, clears
 * the view and shows the keyboard. Until it is committed, the text is drawn with a grey frame
 * around its layout.
 */
package com.ralralio.cordova.graphicannot

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.inputmethod.InputMethodManager
import app.listener.EditStack
import app.listener.EditTool
import app.listener.Vec2

/**
 * Places a text where the page is pressed; the characters are typed into the draw view itself,
 * which is an EditText, and land in the drawing with commitText.
 */
internal class ToolText(
    private val scale: Float,
    private val contentRect: RectF,
    private val editStack: EditStack,
    private val view: EditableDrawView
) : EditTool {
  /**
   * The text in progress, paired with a copy of the content rect it was placed in; null when no
   * text is open.
   */
  var form: ShapeModel? = null
  private var color = Color.BLACK
  private var textSize = 24f
  private val paint = Paint()
  private val framePaint = Paint().apply {
    style = Paint.Style.STROKE
    color = Color.GRAY
  }

  override fun onStart(state: GraphicState) {
    color = GraphicState.colorValues[state.strokeColor.ordinal]
    // The state's text size converted to view pixels.
    textSize = state.textSize * scale
  }

  override fun draw(canvas: Canvas) {
    val text = form?.text ?: return
    text.draw(canvas, paint)
    canvas.drawRect(text.layoutRect(), framePaint)
  }

  override fun onPreemptiveDraw(canvas: Canvas) = false

  override fun onPress(point: Vec2): Boolean {
    commitText()
    // Copies contentRect so that later changes to the shared rect do not move this text's bounds.
    form = ShapeModel(RectF(contentRect), DrawableText(point, "", color, textSize, Matrix()))
    view.setText("")
    view.requestFocus()
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.showSoftInput(view, 0)
    return true
  }

  override fun onDrag(point: Vec2) = false

  override fun onRelease(point: Vec2) = false

  /** Adds the text being typed to the drawing, unless it is empty. */
  fun commitText() {
    val text = form?.text ?: return
    // Cleared before committing, so a second call commits nothing.
    form = null
    if (text.text.isNotBlank()) ToolFactory.commitShape(editStack, contentRect, text)
    view.setText("")
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
  }

  override fun cancel() = false

  /**
   * Reports whether a text was open, after committing it.
   */
  override fun reset(): Boolean {
    val had = form != null
    commitText()
    return had
  }

  override fun isLocked() = false

  /**
   * Rounds the layout rect outward to whole pixels so the focus covers all of the text.
   */
  override fun getFocusRect(): Rect? = form?.text?.layoutRect()?.let { Rect().also { r -> it.roundOut(r) } }

  override fun onZoom(newZoom: Float) = false
}
