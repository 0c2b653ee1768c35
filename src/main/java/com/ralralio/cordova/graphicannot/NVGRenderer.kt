/*
 * Parses graphics data into shape models only when the text differs from the last parse. It then
 * draws each model with its bounds stretched onto rect, so shapes drawn on a view of another size
 * fill the target.
 */
package com.ralralio.cordova.graphicannot

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import util.withTransform

/**
 * Draws graphics data onto a canvas, each shape mapped from its bounds onto rect.
 */
internal class NVGRenderer {
  private var parsedData: String? = null
  private val models = arrayListOf<ShapeModel>()
  private val matrix = Matrix()
  private val paint = Paint().apply {
    isAntiAlias = true
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
  }

  fun render(canvas: Canvas, data: CharSequence, rect: RectF) {
    val text = data.toString()
    if (text != parsedData) {
      ShapeModel.NvgParser.parse(text, models)
      parsedData = text
    }
    for (model in models) {
      // FILL scales each axis on its own, so the drawing follows the shape of rect.
      matrix.setRectToRect(model.bounds, rect, Matrix.ScaleToFit.FILL)
      canvas.withTransform(matrix) { model.form.draw(this, paint) }
    }
  }
}
