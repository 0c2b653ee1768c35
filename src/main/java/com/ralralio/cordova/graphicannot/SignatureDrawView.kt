package com.ralralio.cordova.graphicannot

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import app.listener.EditStack

/**
 * The signature pad: a draw view of the given size in pixels with the pencil as its only tool.
 */
@SuppressLint("ViewConstructor")
internal class SignatureDrawView(context: Context, private val padWidth: Int, private val padHeight: Int, editStack: EditStack)
  : FrameLayout(context) {
  private val drawView = EditableDrawView(context, editStack) {}
  val pencilTool = PencilTool()
  val graphicsData: CharSequence get() = drawView.graphicsData

  init {
    addView(drawView, LayoutParams(padWidth, padHeight, android.view.Gravity.CENTER))
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(padHeight, MeasureSpec.EXACTLY))
  }

  inner class PencilTool {
    fun setState(state: GraphicState) = drawView.applyState(state)
  }
}
